/*
 * Finds DIAL servers with SSDP. run is meant for its own thread: it opens a socket, sends one
 * M-SEARCH to broadcastAddress on port 1900, then loops on receive. For each answer it takes the
 * LOCATION header and posts it, with the address and port the answer came from, to the handler as
 * DialController.BROADCAST_RESPONSE. stop can be called from any thread: it clears running and
 * closes the socket, which ends a blocked receive with an IOException. That exception is logged
 * only while running is still set, so a deliberate stop stays quiet.
 */
package com.belretra.cp.common.dial;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Locale;

/**
 * Sends the SSDP M-SEARCH for the DIAL service and posts each answer to the handler as a
 * BROADCAST_RESPONSE, until stop().
 */
class BroadcastDiscoveryClient implements Runnable {
	private static final String LOG_TAG = "BroadcastDiscoveryClient";
	private static final int SSDP_PORT = 1900;
	private static final String SEARCH_TARGET = "urn:dial-multiscreen-org:service:dial:1";
	private static final String M_SEARCH = "M-SEARCH * HTTP/1.1\r\n"
			+ "HOST: %s:" + SSDP_PORT + "\r\n"
			+ "MAN: \"ssdp:discover\"\r\n"
			+ "MX: 10\r\n"
			+ "ST: " + SEARCH_TARGET + "\r\n\r\n";

	private final InetAddress broadcastAddress;
	private final Handler handler;
	private volatile boolean running = true;
	private DatagramSocket socket;

	BroadcastDiscoveryClient(InetAddress broadcastAddress, Handler handler) {
		this.broadcastAddress = broadcastAddress;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			// The check and the socket's creation hold the same lock as stop. A stop that comes
			// first makes run return before any socket exists, and one that comes after finds a
			// socket to close.
			synchronized (this) {
				if (!running) {
					return;
				}
				socket = new DatagramSocket();
			}
			byte[] request = String.format(M_SEARCH, broadcastAddress.getHostAddress()).getBytes("US-ASCII");
			socket.send(new DatagramPacket(request, request.length, broadcastAddress, SSDP_PORT));

			byte[] buffer = new byte[4096];
			while (running) {
				DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
				socket.receive(answer);
				// Only the received length is decoded, because the buffer is reused and may still
				// hold bytes of a longer earlier answer past that length.
				String location = getLocation(new String(answer.getData(), 0, answer.getLength(), "US-ASCII"));
				BroadcastAdvertisement advert = new BroadcastAdvertisement(location, answer.getAddress(), answer.getPort());
				handler.sendMessage(handler.obtainMessage(DialController.BROADCAST_RESPONSE, advert));
			}
		} catch (IOException e) {
			if (running) {
				Log.e(LOG_TAG, "discovery", e);
			}
		} finally {
			stop();
		}
	}

	private static String getLocation(String answer) {
		for (String line : answer.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().toUpperCase(Locale.US).equals("LOCATION")) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	/**
	 * Closing the socket also ends a receive that is waiting for an answer.
	 */
	synchronized void stop() {
		running = false;
		if (socket != null) {
			socket.close();
		}
	}
}
