/*
 * Checks ServerProxy's video PTS lookup against a local server whose answer the test changes
 * between calls. A reply slower than the proxy waits gives −2. A fetched PTS is cached and
 * advanced by elapsed time until clearTimes, and −1 is passed through.
 */
package com.belretra.cp.common.privateaudio.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerProxyTest {

    /** The box's answer: a PTS, -1 for none, or "slow" for one later than the proxy waits. */
    private volatile String answer;
    private HttpServer box;

    @After
    public void stopBox() {
        box.stop(0);
    }

    @Test
    public void ptsAnswersAreCachedAndMoveWithTheClock() throws Exception {
        box = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        box.setExecutor(Executors.newCachedThreadPool());
        // Reads answer on the server's own threads; the field is volatile, so each request sees
        // the test's latest value.
        box.createContext("/pa/pts/video", exchange -> {
            if ("slow".equals(answer)) {
                try {
                    // One second is longer than the proxy waits, so the call below gets −2.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Stopping the server can interrupt the sleep; the exchange is then left
                    // without a reply.
                    return;
                }
            }
            byte[] body = answer.getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        box.start();
        ServerProxy proxy = ServerProxy.getInstance();
        proxy.setServerAddr("127.0.0.1");
        proxy.setStreamerPort(box.getAddress().getPort());
        proxy.setStreamerUri("/pa");
        // Empties the cache so the first lookup goes to the server.
        proxy.clearTimes();

        answer = "slow";
        assertEquals(-2, proxy.getVideoPtsMs());

        answer = "5000";
        int first = proxy.getVideoPtsMs();
        // The returned value may sit up to 100 ms below the box's 5,000.
        assertTrue(first > 4900 && first <= 5000);
        answer = "9000";
        Thread.sleep(200);
        int later = proxy.getVideoPtsMs();
        // The server now says 9,000, but the cached value is used and moved on by the 200 ms
        // slept, so it stays between first + 190 and 5,600.
        assertTrue("the cached PTS moves with the clock: " + later, later >= first + 190 && later < 5600);

        proxy.clearTimes();
        // With the cache cleared, the new answer of 9,000 is fetched.
        assertTrue(proxy.getVideoPtsMs() > 8900);

        answer = "-1";
        proxy.clearTimes();
        // A box answer of −1 comes back unchanged.
        assertEquals(-1, proxy.getVideoPtsMs());
    }
}
