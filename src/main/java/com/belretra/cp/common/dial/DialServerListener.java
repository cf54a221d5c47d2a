package com.belretra.cp.common.dial;

/**
 * serverAdded arrives on a worker thread and searchTimeOut on the main thread. Neither fires after
 * stopSearch until the next search.
 */
public interface DialServerListener {
	
	/**
	 *  Broadcasting DISCOVERY request and retrieving XML from server.
	 *  
	 *  This will be called as a worker thread. If you want to send any UI message to main thread,
	 *   then it should use Handler in Android.
	 *   
	 *  @param dialServer is having parsed information like UUID and friendly name and so on.
	 */
	public void serverAdded(DialServer dialServer);
	
	/**
	 * Time out during DISCOVERY request broadcasting.
	 */
	public void searchTimeOut();
	
	/**
	 * error during search server or retrieve any information from server
	 */
	public void onError();
}
