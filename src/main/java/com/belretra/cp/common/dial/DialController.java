/*
 * Finds DIAL servers on the network and reports those matching this device's friendly name to a
 * single listener. A search resolves the discovery address, runs a BroadcastDiscoveryClient on its
 * own thread and queues a timeout message; all messages are then handled by BroadcastHandler on
 * the main looper. For each advertisement with a location, a worker thread fetches the device
 * description, reads the Application-URL header and a few XML fields, then probes the application
 * URL before keeping the server. The cancel flag, the tracked server list and the listener are
 * shared between the main thread and these worker threads.
 */
package com.belretra.cp.common.dial;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.belretra.cp.common.SystemInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DialController {
	private static final String LOG_TAG = "DialController";

	public static final int SEARCH_ALL = 0;
	public static final int SEARCH_FIRST = 1;

	public static final int BROADCAST_RESPONSE = 100;
	public static final int DELAYED_MESSAGE = 101;

	private static final String HEADER_APPLICATION_URL = "Application-URL";

	private static DialController instance;
	
	private DialServerListener dialServerListener;
	
	private int nSearchMode = SEARCH_ALL;
	
	private boolean isSearch = false;
	/**
	 * Set by stopSearch and cleared only when the next search starts; while true, incoming
	 * advertisements are dropped and every listener callback is skipped.
	 */
	private boolean isCancelBroadcast = false;
	
    private TrackedDialServers trackedServers = new TrackedDialServers();

    private BroadcastDiscoveryClient broadcastClient;

    private InetAddress broadcastAddress;
    
    private BroadcastHandler broadcastHandler = new BroadcastHandler();

    /**
     * Read once when the class loads, so a friendly name changed later in SystemInfo is not seen
     * by the filter in handleDialServerAdd.
     */
    private static final String CHECK_NAME = SystemInfo.getInstance().getFriendlyServerName();
    
	private DialController() {
	}
	
	public static DialController getInstance() {
		if (instance == null)
			instance = new DialController();
		return instance;
	}

	public void startSearch(int type, DialServerListener listener) {
		Log.e(LOG_TAG, "startSearch() type=" + type );
		
		// The timeout defaults to 10000 ms, and SEARCH_FIRST lowers it to 5000 ms.
		long timeout = 10 * 1000;
		
		nSearchMode = type;
		
		if ( nSearchMode == SEARCH_FIRST ) {
			timeout = 5 * 1000;
		}
		
		startSearch(listener, timeout);
	}

	public void startSearch(int type, long timeout, DialServerListener listener) {
		Log.e(LOG_TAG, "startSearch() type=" + type + ", timeout=" + timeout );

		nSearchMode = type;
		
		startSearch(listener, timeout);
	}
	
	public boolean isSearch() {
		Log.i(LOG_TAG, "isSearch() isSearch=" + isSearch );
		return isSearch;
	}
	
    public void startSearch(DialServerListener listener) {
		nSearchMode = SEARCH_ALL;
		
    	startSearch(listener, 10 * 1000);
    }

    public void startSearch(DialServerListener listener, long timeout) {
        Log.i(LOG_TAG, "startSearch");
        
        SystemInfo.getInstance().printLocalIpAddress();

        // Results are emptied at every start, so the getters below reflect servers found since the
        // latest startSearch.
        clearResultServer();

    	dialServerListener = listener;
    	
        try {
            // SSDP multicast address, unless the setting points the search elsewhere
            broadcastAddress = InetAddress.getByName(System.getProperty("dial.ssdp.address", "239.255.255.250"));
        } catch (UnknownHostException e) {
            // On failure broadcastAddress keeps its previous value, which is null on the first
            // search, and the broadcast is still started.
            Log.e(LOG_TAG, "broadcastAddress", e);
        }
    	
    	startBroadcast(timeout);
    }

    public int getServerSize() {
    	return trackedServers.size();
    }
    
    public void clearResultServer() {
    	trackedServers.clear();
    }
    
    public DialServer getServer(int nIndex) {
    	return trackedServers.get(nIndex);
    }
    
    public Iterator<DialServer> getServerIterator() {
    	return trackedServers.iterator();
    }
    
    /**
     * Clears the cancel flag so that an earlier stopSearch does not mute this search's callbacks.
     * A search still running is stopped first, so its client and timeout do not outlive it.
     */
    private void startBroadcast(long timeout) {
        Log.d(LOG_TAG, "startBroadcast");
        try {
        	// stopBroadcast also removes any queued DELAYED_MESSAGE, including a stop that
        	// stopSearch posted but the handler has not yet run.
        	stopBroadcast();
        	isCancelBroadcast = false;
        	isSearch = true;
        	
            broadcastClient = new BroadcastDiscoveryClient(broadcastAddress, broadcastHandler);

            // The client is handed broadcastHandler, so whatever it posts is handled on the main
            // looper.
            new Thread(broadcastClient).start();

            // stop the broadcast in @timeout ms
            Message message = DelayedMessage.BROADCAST_TIMEOUT.obtainMessage(broadcastHandler);
            
            // When this fires, the handler stops the client and calls searchTimeOut unless the
            // search was cancelled.
            broadcastHandler.sendMessageDelayed(message, timeout);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "startBroadcast", e);
        }
    }
    
    private void stopBroadcast() {
        Log.d(LOG_TAG, "stopBroadcast");
        
        isSearch = false;
        
        // Both DelayedMessage kinds share this what code, so one call drops a pending timeout and
        // any pending found notices.
        broadcastHandler.removeMessages(DELAYED_MESSAGE);
        if (broadcastClient != null) {
            broadcastClient.stop();
            broadcastClient = null;
        }
    }
    
    public void stopSearch() {
        Log.d(LOG_TAG, "stopSearch");
        // The flag is set before the message is queued, so the handler stops the client but
        // notifySearchTimeout stays silent.
        isCancelBroadcast = true;
        Message message = DelayedMessage.BROADCAST_TIMEOUT.obtainMessage(broadcastHandler);
        // Sent through the handler so the stop runs on the main looper, in order with other queued
        // messages.
        broadcastHandler.sendMessageDelayed(message, 0);
    }
    
    private boolean isRunningCLight (final String url) {
		Log.d(LOG_TAG, "isRunningCLight=" + url);
    	
    	HttpURLConnection urlConnection = null;
    	
    	boolean isRunning = false;
    	
    	try {
    		// No separator is added, so the application URL must end in a slash; "apps/" gives
    		// "apps/clight".
    		URL clightUrl = new URL(url + "clight");
		
    		urlConnection = (HttpURLConnection) clightUrl.openConnection();

    		int nCode = urlConnection.getResponseCode();
    		
    		// Only 200 or 201 count as running; any other code, or any exception while connecting,
    		// leaves the result false.
    		if ( nCode == HttpURLConnection.HTTP_OK || nCode == HttpURLConnection.HTTP_CREATED ) {
    			isRunning = true;
    		}
    		
    		Log.d(LOG_TAG, "isRunningCLight getResponseCode=" + nCode );
		} catch (Exception e) {
			Log.e(LOG_TAG, "parse device description", e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
    	
    	Log.d(LOG_TAG, "isRunning=" + isRunning);
    	
    	return isRunning;
    }

    private void handleDialServerAdd(DialServer dialServer) {

		// Servers whose description lacks a friendly name, or has a different one, are logged and
		// dropped here.
		if( dialServer.getFriendlyName() != null && dialServer.getFriendlyName().equals(CHECK_NAME) ) {
			boolean isAdd = trackedServers.add(dialServer);

			// This is sent whether or not the server was newly added; the handler only logs it.
			Message message = DelayedMessage.DIAL_SERVER_FOUND.obtainMessage(broadcastHandler);
			broadcastHandler.sendMessage(message);
			
			// The listener hears only of servers for which add returned true.
			if (isAdd) {
				Log.d(LOG_TAG, "handleDialServerAdd : " + dialServer);
				notifyServerAdded(dialServer);
			}
		} else {
			Log.d(LOG_TAG, "friendly name is not " + CHECK_NAME);
		}
    }
    
    private void notifyServerAdded(DialServer server) {
    	if ( isCancelBroadcast ) {
    		Log.d(LOG_TAG, "notifyServerAdded CancelBroadcast");
    	} else if ( dialServerListener != null ) {
    		Log.d(LOG_TAG, "notifyServerAdded");
    		
			// notify dial server add
			dialServerListener.serverAdded(server);
		}
    }

    private void notifySearchTimeout( ) {
    	if ( isCancelBroadcast ) {
    		Log.d(LOG_TAG, "notifySearchTimeout CancelBroadcast");
    	} else if ( dialServerListener != null ) {
    		Log.d(LOG_TAG, "notifySearchTimeout");
    		
			dialServerListener.searchTimeOut();
		}
    }
    
    private void notifyError() {
        // The client is stopped even when the search was cancelled; only the callback depends on
        // the flag.
        stopBroadcast();

    	if ( isCancelBroadcast ) {
    		Log.d(LOG_TAG, "notifyError CancelBroadcast");
    	} else if ( dialServerListener != null ) {
    		Log.d(LOG_TAG, "notifyError");
    		
			dialServerListener.onError();
		}
    }
    
    /**
     * Both constants travel under the single what code DELAYED_MESSAGE and are told apart by the
     * enum stored in obj.
     */
    private enum DelayedMessage {
        BROADCAST_TIMEOUT, DIAL_SERVER_FOUND;
        Message obtainMessage(Handler handler) {
            Message message = handler.obtainMessage(DELAYED_MESSAGE);
            message.obj = this;
            return message;
        }
    }
	
    private final class BroadcastHandler extends Handler {		
		private BroadcastHandler() {
            // Binds to the main looper, so handleMessage runs on the main thread; network work is
            // moved onto new threads below.
            super(Looper.getMainLooper());
        }
		
		@Override
		public void handleMessage(Message message) {
			if (message.what == DELAYED_MESSAGE) {
                switch ((DelayedMessage) message.obj) {
                    case BROADCAST_TIMEOUT:
                    	
                        Log.i(LOG_TAG, "handleMessage BROADCAST_TIMEOUT");
                        try {
                            stopBroadcast();
                            
                            notifySearchTimeout();
                            // Returning skips the cancel check below; if stopping throws, control
                            // falls through to the break and nothing more happens.
                            return;
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "handleMessage", e);
                        }
                        break;
                    case DIAL_SERVER_FOUND:
                        // After the log this message passes the cancel check but matches no case
                        // in the second switch.
                        Log.i(LOG_TAG, "handleMessage DIAL_SERVER_FOUND");
                        break;
                }
			}
			
	    	// Advertisements arriving after stopSearch are ignored until the next startSearch
	    	// clears the flag.
	    	if ( isCancelBroadcast ) {
	    		Log.d(LOG_TAG, "handleMessage CancelBroadcast");
	    		return;
	    	}
			
			switch (message.what) {
				case BROADCAST_RESPONSE:
					final BroadcastAdvertisement advert = (BroadcastAdvertisement) message.obj;
					
					if ( advert.getLocation() != null ) {
						// Each advertisement gets its own thread, so several descriptions can be
						// fetched at once.
						new Thread(new Runnable() {
				            @Override
				            public void run() {
				            	URL url;
				            	
				            	HttpURLConnection urlConnection = null;

				            	String appUrl = null;
				            	
				            	String friendlyName = null;
				            	String uuid = null;
				            	String manufacturer = null;
				            	String modelName = null;
				            	
				            	try {
				            		url = new URL(advert.getLocation());
				            		
				            		Log.d(LOG_TAG,
				            				"BroadcastAdvertisement advert.getLocation()="+advert.getLocation());
								
				            		urlConnection = (HttpURLConnection) url.openConnection();

				            		// Read before the body; if the request fails later, appUrl may
				            		// be set while the XML fields stay null.
				            		appUrl = urlConnection.getHeaderField(HEADER_APPLICATION_URL);
									
				            		InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				            		
				            		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
									
						    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
						            factory.setNamespaceAware(true);
						            XmlPullParser xpp = factory.newPullParser();

						            xpp.setInput( reader );

						            int eventType = xpp.getEventType();
						            String tagName = null;
						            
						            while (eventType != XmlPullParser.END_DOCUMENT) {
						                switch(eventType) {
						                    case XmlPullParser.START_DOCUMENT:
						                        break;

						                    case XmlPullParser.START_TAG:
						                        // With namespace awareness getName returns the local
						                        // name, so fields match at any depth and a later
						                        // element with the same name overwrites an earlier
						                        // one.
						                        tagName = xpp.getName();
						                        break;

						                    case XmlPullParser.TEXT:
						                    	if ( tagName != null ) {
						                    		if ("friendlyName".equals(tagName)) {
						                    			friendlyName = xpp.getText();
						                    		} else if ("UDN".equals(tagName)) {
						                    			uuid = xpp.getText();
						                    		} else if ("manufacturer".equals(tagName)) {
						                    			manufacturer = xpp.getText();
						                    		} else if ("modelName".equals(tagName)) {
						                    			modelName = xpp.getText();
						                    		} 
						                    	}
						                        break;

						                    case XmlPullParser.END_TAG:
						                        // Resetting here keeps whitespace between elements
						                        // from being stored as a field value.
						                        tagName = null;
						                        break;
						                }
										
						                eventType = xpp.next();
									}

						    		// The stream is closed only on success; the connection is
						    		// released in finally either way.
						    		in.close();
				                } catch (ConnectException e) {
									// Failures are logged and the fields keep whatever was read so
									// far; the check below still runs.
									Log.e(LOG_TAG, "ConnectException parse device description", e);
									SystemInfo.getInstance().printLocalIpAddress();
								} catch (Exception e) {
									Log.e(LOG_TAG, "parse device description", e);
									SystemInfo.getInstance().printLocalIpAddress();
								} finally {
									if (urlConnection != null) {
										urlConnection.disconnect();
									}
								}
				            	
				            	Log.d(LOG_TAG, "friendlyName=" + friendlyName);
				            	Log.d(LOG_TAG, "manufacturer=" + manufacturer);
				            	Log.d(LOG_TAG, "modelName=" + modelName);
				            	Log.d(LOG_TAG, "uuid=" + uuid);
				            	Log.d(LOG_TAG, "appUrl=" + appUrl);
				            
				            	// A server is kept only if it sent an Application-URL header and
				            	// its clight endpoint answers 200 or 201.
				            	if ( appUrl != null && isRunningCLight(appUrl) ) {
				            		DialServer dialServer = new DialServer(
                                            advert.getLocation(),
											advert.getIpAddress(),
											advert.getPort(),
				            				appUrl,
											friendlyName,
				            				uuid, manufacturer, modelName);
				            		
									// Runs on this worker thread, so serverAdded is called from it
									// rather than from the main thread.
									handleDialServerAdd(dialServer);
				            	}
				            }
				        }).start();
					}
					
				// The BROADCAST_RESPONSE case falls through to here, so any other message code is
				// ignored.
				default:break;
			}
		}
	}

}
