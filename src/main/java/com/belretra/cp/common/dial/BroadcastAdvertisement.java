package com.belretra.cp.common.dial;

import java.net.InetAddress;

/**
 * One answer to the discovery request: its LOCATION header and where it came from.
 */
class BroadcastAdvertisement {
	private final String location;
	private final InetAddress ipAddress;
	private final int port;

	BroadcastAdvertisement(String location, InetAddress ipAddress, int port) {
		this.location = location;
		this.ipAddress = ipAddress;
		this.port = port;
	}

	String getLocation() {
		return location;
	}

	InetAddress getIpAddress() {
		return ipAddress;
	}

	int getPort() {
		return port;
	}
}
