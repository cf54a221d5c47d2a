package com.belretra.cp.common.dial;

import java.net.InetAddress;

/**
 * One DIAL server found by a search: where its device description lives, the address and port it
 * answered from, and what the description says of it.
 */
public class DialServer {
	private String location;
	private InetAddress ipAddress;
	private int port;
	private String appUrl;
	private String friendlyName;
	private String uuid;
	private String manufacturer;
	private String modelName;

	public DialServer(String location, InetAddress ipAddress, int port, String appUrl, String friendlyName,
			String uuid, String manufacturer, String modelName) {
		this.location = location;
		this.ipAddress = ipAddress;
		this.port = port;
		this.appUrl = appUrl;
		this.friendlyName = friendlyName;
		this.uuid = uuid;
		this.manufacturer = manufacturer;
		this.modelName = modelName;
	}

	public String getLocation() {
		return location;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public InetAddress getIpAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return "DialServer[friendlyName=" + friendlyName + ", ipAddress=" + ipAddress + ", port=" + port
				+ ", location=" + location + ", appUrl=" + appUrl + ", uuid=" + uuid
				+ ", manufacturer=" + manufacturer + ", modelName=" + modelName + "]";
	}
}
