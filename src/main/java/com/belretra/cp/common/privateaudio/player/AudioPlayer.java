/*
 * Contract for a player that starts, stops and reports its current playback position.
 */
package com.belretra.cp.common.privateaudio.player;

public interface AudioPlayer {

    public void start();

    public void stop();

    public long getMediaTime();

}
