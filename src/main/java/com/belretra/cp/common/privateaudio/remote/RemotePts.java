/*
 * Contract for a remote timestamp that can be updated and read back in milliseconds.
 */
package com.belretra.cp.common.privateaudio.remote;

public interface RemotePts {
    public void update(int pts);
    public int getCurrentPtsMs();
}
