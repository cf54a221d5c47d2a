/*
 * Holds one process-wide set of seven connection and device settings and hands them to native code
 * to start, stop and query a native AltiDRM session. Values are stored by the setters or by the
 * seven-argument initialization(), and the no-argument initialization() reads them back through
 * the getters and passes them all to the native call. finalization() and getVersion() only forward
 * to native code and log. The native methods have no Java body, so a library binding them must
 * already be loaded when they are called.
 */
package com.belretra.dlnalib;

import android.util.Log;

public class AltiDRM {

    private final static String TAG = "AltiDRM";

    /**
     * Created lazily by getInstance(); since the constructor is private, that is the only place an
     * instance comes from.
     */
    private static AltiDRM drm;

    private AltiDRM() {
    }

    /**
     * Every string starts empty and the port starts at 0, so calling initialization() before any
     * setter passes exactly these values to native code.
     */
    private String authToken = "";
    private String hwId = "";
    private String drmServerIP = "";
    private int drmServerPort = 0;
    private String confPath = "";
    private String model = "";
    private String subscribeID = "";

    // SET
    public void setAuthToken(String token) {
        authToken = token;
    }

    public void setHardwareID(String id) {
        hwId = id;
    }

    public void setServerIP(String sip) {
        drmServerIP = sip;
    }

    public void setServerPort(int port) {
        drmServerPort = port;
    }

    public void setConfPath(String path) {
        confPath = path;
    }

    public void setModel(String m) {
        model = m;
    }

    public void setSubscribeID(String ss) {
        subscribeID = ss;
    }

    // GET
    public String getAuthToken() {
        return authToken;
    }

    public String getHardwareID() {
        return hwId;
    }

    public String getServerIP() {
        return drmServerIP;
    }

    public int getServerPort() {
        return drmServerPort;
    }

    public String getConfPath() {
        return confPath;
    }

    public String getModel() {
        return model;
    }

    public String getSubscribeID() {
        return subscribeID;
    }


    // Initiate
    public static synchronized AltiDRM getInstance() {
        if (drm == null) {
            drm = new AltiDRM();
        }
        return drm;
    }

    /**
     * Stores all seven arguments, then runs the shared initialization path, so callers can
     * configure and start in one call.
     */
    public synchronized int initialization(String authToken, String hardwareID, String serverIP, int serverPort, String confPath, String model, String subscribeID) {
        setAuthToken(authToken);
        setHardwareID(hardwareID);
        setServerIP(serverIP);
        setServerPort(serverPort);
        setConfPath(confPath);
        setModel(model);
        setSubscribeID(subscribeID);
        // Java monitors are reentrant, so this nested synchronized call does not block, and the
        // lock is held from the first setter through the native call.
        return this.initialization();
    }

    public synchronized int initialization() {

        // the auth token itself is never written to the log
        Log.e(TAG, "++ AltiDRM::initialization args => " +
                "authToken [" + (this.getAuthToken() == null ? "null" : "***") + "] " +
                "hwId [" + this.getHardwareID() + "] " +
                "ip [" + this.getServerIP() + ":" + this.getServerPort() + "] " +
                "confPath [" + this.getConfPath() + "] " +
                "model [" + this.getModel() + "] " +
                "subscribeID [" + this.getSubscribeID() + "] ++");

        // Arguments go in the same order as the native signature; six are Strings, so swapping two
        // would still compile and only misroute values.
        int r = nativeAltiDRMInitialization(
                this.getAuthToken(),
                this.getHardwareID(),
                this.getServerIP(),
                this.getServerPort(),
                this.getConfPath(),
                this.getModel(),
                this.getSubscribeID());

        // The native result is logged and returned unchanged; no value is treated as an error
        // here.
        Log.e(TAG, "-- AltiDRM::initialization RET [" + r + "] --");

        return r;
    }

    /**
     * Only native state is torn down; the stored Java fields keep their values, so
     * initialization() can be called again without setting them anew.
     */
    public synchronized int finalization() {
        Log.e(TAG, "++ AltiDRM::finalization() ++");
        int r = nativeAltiDRMFinalization();
        Log.e(TAG, "-- AltiDRM::finalization() RET[" + r + "]");
        return r;
    }

    /**
     * Unlike initialization and finalization this is not synchronized, so it can run while another
     * thread holds the instance lock.
     */
    public String getVersion() {
        Log.e(TAG, "++ AltiDRM::getVersion() ++");
        String ver = nativeAltiDRMGetVersion();
        Log.e(TAG, "-- AltiDRM::getVersion() --");
        return ver;
    }

    private native int nativeAltiDRMInitialization(String authToken,
                                                   String hwId,
                                                   String drmServerIP,
                                                   int drmServerPort,
                                                   String confPath,
                                                   String model,
                                                   String subscribeID);

    private native int nativeAltiDRMFinalization();

    private native String nativeAltiDRMGetVersion();

}
