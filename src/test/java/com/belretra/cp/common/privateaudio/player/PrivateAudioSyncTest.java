/*
 * Runs PrivateAudioPlayer against a local HTTP server that answers with a fixed video PTS and a
 * packet stream. It checks that only the frame whose media time matches that PTS reaches an
 * AudioTrack. The ServerProxy singleton is pointed at the server, and a pass-through AAC decoder
 * is installed, so played bytes equal frame bodies. A latch on onDecodingStopped marks the end of
 * decoding, and stop() detaches the shared listeners afterwards.
 */
package com.belretra.cp.common.privateaudio.player;

import static com.belretra.cp.common.privateaudio.AudioPackets.adtsFrame;
import static com.belretra.cp.common.privateaudio.AudioPackets.join;
import static com.belretra.cp.common.privateaudio.AudioPackets.packet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;


import com.belretra.cp.common.privateaudio.AudioPackets;
import com.belretra.cp.common.privateaudio.remote.ServerProxy;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** The player keeps the box's PTS: its decoder reads a stream whose PTS this test's server gives. */
@RunWith(RobolectricTestRunner.class)
public class PrivateAudioSyncTest {

    private HttpServer box;
    /**
     * Collects every byte written to any AudioTrack while it is registered with ShadowAudioTrack.
     */
    private final AudioPackets.Played played = new AudioPackets.Played();

    @After
    public void stop() {
        // The audio listener and the decode-state listener are shared, so both are detached after
        // each test.
        ShadowAudioTrack.removeAudioDataListener(played);
        DecodeStateStorage.getInstance().setDecodeStateListener(null);
        box.stop(0);
    }

    @Test
    public void lateSamplesAreSkippedAndFarEarlyOnesDropped() throws Exception {
        // The three frames differ only in their fill byte: 1, 2 and 3. The played bytes therefore
        // show which frame got through, given a box PTS of 10,000 ms.
        byte[] stream = join(
                packet(5000, adtsFrame(4, 1, 200)),   // 5 s behind the box: too late
                packet(13000, adtsFrame(4, 2, 200)),  // 3 s ahead: too early to wait for
                packet(10000, adtsFrame(4, 3, 200)),  // in sync
                packet(0, null));
        // Port 0 lets the system pick a free port, read back with getAddress().
        box = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the PTS query and the stream request be served at the same time.
        box.setExecutor(Executors.newCachedThreadPool());
        box.createContext("/pa", exchange -> {
            // /pa/pts/video answers 10000; any other path under /pa gets the packet stream.
            byte[] body = exchange.getRequestURI().getPath().equals("/pa/pts/video") ? "10000".getBytes() : stream;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        box.start();
        ServerProxy.getInstance().setServerAddr("127.0.0.1");
        ServerProxy.getInstance().setStreamerPort(box.getAddress().getPort());
        ServerProxy.getInstance().setStreamerUri("/pa");
        // Drops any PTS cached by an earlier test, so the player asks this server.
        ServerProxy.getInstance().clearTimes();
        // With the pass-through decoder, each decoded frame is just its 200-byte body.
        AudioPackets.passThroughAacDecoder();
        ShadowAudioTrack.addAudioDataListener(played);
        CountDownLatch stopped = new CountDownLatch(1);
        DecodeStateStorage.getInstance().setDecodeStateListener(new DecodeStateStorage.IOnDecodeStateListener() {
            @Override public void onShowDecodingFailPopup() {}
            @Override public void onDecodingStopped() { stopped.countDown(); }
            @Override public void onDecodingSucceed() {}
        });

        // The player's URL uses the same port and path as the proxy settings above.
        new PrivateAudioPlayer("http://127.0.0.1:" + box.getAddress().getPort() + "/pa", "phone-1").start();

        // Waits up to ten seconds for decoding to stop after the end-of-media packet.
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        byte[] inSync = new byte[200];
        Arrays.fill(inSync, (byte) 3);
        // Exactly 200 bytes of fill 3 played: the in-sync frame, and neither the late nor the
        // early one.
        assertArrayEquals(inSync, played.bytes());
    }
}
