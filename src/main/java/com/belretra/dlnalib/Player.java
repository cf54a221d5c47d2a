/*
 * Single-instance wrapper around a native media player. Each public method passes the fixed device
 * id to its native counterpart while holding the instance lock, so calls from several threads
 * reach native code one at a time. A session is prefetched with URLs, protocol and sizes, then
 * started, stopped and deallocated, with rate and position set or read in between; the Java side
 * checks no call order.
 */
package com.belretra.dlnalib;

public class Player {

    private static Player mPlayer = null;

    /**
     * Set once in the constructor and never changed.
     */
    private int mDeviceId;

    private Player(int deviceID) {
        mDeviceId = deviceID;
    }

    public static synchronized Player getInstance() {
        if (mPlayer == null) {
            // The id is always 1, because the private constructor is called only here.
            mPlayer = new Player(1);
        }
        return mPlayer;
    }

    /**
     * Every native method except the FFmpeg version query takes the device id as its first
     * argument.
     */
    private native int nativePrefetch(int deviceID, String[] url, String protocol, long duration, long size, long dataclock);

    private native int nativeStart(int deviceID);

    private native int nativeStop(int deviceID);

    private native void nativeDeallocate(int deviceID);

    private native float nativeSetRate(int deviceID, float rate);

    private native float nativeGetRate(int deviceID);

    private native void nativeSetPosition(int deviceID, long position);

    private native long nativeGetPosition(int deviceID);

    private native long nativeGetDuration(int deviceID);

    private native boolean nativeIsMediaCodecInfoPrepared(int deviceID);

    private native boolean nativeShouldHWDecoderBeUsed(int deviceID);

    private native String nativeGetFFmpegVersion();

    /**
     * The URL array and the three long values go to native code unchanged; the int result is
     * returned without checking.
     */
    public synchronized int prefetch(String[] url, String protocol, long duration, long size, long dataclock) {
        return nativePrefetch(mDeviceId, url, protocol, duration, size, dataclock);
    }

    public synchronized int start() {
        return nativeStart(mDeviceId);
    }

    public synchronized int stop() {
        return nativeStop(mDeviceId);
    }

    public synchronized void deallocate() {
        nativeDeallocate(mDeviceId);
    }

    /**
     * Returns the float the native side reports, not the argument.
     */
    public synchronized float setRate(float rate) {
        return nativeSetRate(mDeviceId, rate);
    }

    public synchronized float getRate() {
        return nativeGetRate(mDeviceId);
    }

    public synchronized void setPosition(long position) {
        nativeSetPosition(mDeviceId, position);
    }

    public synchronized long getPosition() {
        return nativeGetPosition(mDeviceId);
    }

    public synchronized long getDuration() {
        return nativeGetDuration(mDeviceId);
    }

    public synchronized boolean isMediaCodecInfoPrepared() {
        return nativeIsMediaCodecInfoPrepared(mDeviceId);
    }

    public synchronized boolean shouldHWDecoderBeUsed() {
        return nativeShouldHWDecoderBeUsed(mDeviceId);
    }

    /**
     * Takes no device id, yet still waits for the instance lock like the other calls.
     */
    public synchronized String getFFmpegVersion() {
        return nativeGetFFmpegVersion();
    }
}
