/*
 * Checks that TrackedDialServers accepts a DialServer only when its description location is new,
 * returning false for a repeat, and keeps the accepted ones in insertion order.
 */
package com.belretra.cp.common.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

public class TrackedDialServersTest {

    /**
     * Servers built here differ only in location and name; every other field is the same.
     */
    private static DialServer box(String location, String friendlyName) throws Exception {
        return new DialServer(location, InetAddress.getLoopbackAddress(), 1900, "http://127.0.0.1:38520/apps/",
                friendlyName, "uuid:1", "maker", "model");
    }

    @Test
    public void aBoxIsTrackedOncePerDescriptionLocation() throws Exception {
        TrackedDialServers servers = new TrackedDialServers();

        assertTrue(servers.add(box("http://127.0.0.1:38520/dd.xml", "Dialog TV")));
        // A second server at the same location is refused, even as a separate object.
        assertFalse(servers.add(box("http://127.0.0.1:38520/dd.xml", "Dialog TV")));
        assertTrue(servers.add(box("http://127.0.0.2:38520/dd.xml", "Dialog TV")));

        assertEquals(2, servers.size());
        // Index 1 is the second distinct location, added last.
        assertEquals("http://127.0.0.2:38520/dd.xml", servers.get(1).getLocation());
    }
}
