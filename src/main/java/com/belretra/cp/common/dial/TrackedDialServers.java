package com.belretra.cp.common.dial;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The servers found by the current search, each once: a server is the same as one already tracked
 * when its description location is. Worker threads add while the main thread reads.
 */
class TrackedDialServers implements Iterable<DialServer> {
	private final List<DialServer> servers = new ArrayList<DialServer>();

	synchronized boolean add(DialServer server) {
		for (DialServer tracked : servers) {
			if (tracked.getLocation().equals(server.getLocation())) {
				return false;
			}
		}
		return servers.add(server);
	}

	synchronized int size() {
		return servers.size();
	}

	synchronized void clear() {
		servers.clear();
	}

	synchronized DialServer get(int index) {
		return servers.get(index);
	}

	@Override
	public synchronized Iterator<DialServer> iterator() {
		return new ArrayList<DialServer>(servers).iterator();
	}
}
