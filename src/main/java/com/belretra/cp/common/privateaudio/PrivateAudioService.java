/*
 * Runs as an unbound started service that owns at most one AudioPlayer. onStart and onStartCommand
 * both pass their intent to handleCommand. onDestroy stops the current player and reports to the
 * DecodeStateStorage listener that decoding stopped.
 */
package com.belretra.cp.common.privateaudio;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.belretra.cp.common.privateaudio.player.AudioPlayer;
import com.belretra.cp.common.privateaudio.player.DecodeStateStorage;
import com.belretra.cp.common.privateaudio.player.PrivateAudioPlayer;

/**
 * Plays the URL passed in the starting intent. Each start command stops the player before it, then
 * builds and starts a new one.
 */
public class PrivateAudioService extends Service {

    public static final String KEY_URL = "url";
    public static final String KEY_DEVICE_ID = "deviceId";
    private static final String LOG_TAG = "PrivateAudioService";
    /**
     * Null before the first start command that carries an intent, and set back to null in
     * onDestroy.
     */
    private AudioPlayer player;

    private String url;
    private String deviceId;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // START_NOT_STICKY means a killed service is not recreated until another start command
        // arrives.
        return START_NOT_STICKY;
    }

    private void handleCommand(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            url = extras.getString(KEY_URL);
            deviceId = extras.getString(KEY_DEVICE_ID);
            Log.d(LOG_TAG, "handleCommand, url:" + url + ", deviceId:" + deviceId);
            // Stopping the old player before building the new one leaves only one player running
            // after repeated start commands.
            if (player != null) {
                player.stop();
            }
            player = new PrivateAudioPlayer(url, deviceId);
            player.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
        if (player != null) {
            player.stop();
        }

        // The listener is told decoding stopped even if no start command ever created a player.
        DecodeStateStorage.IOnDecodeStateListener listener = DecodeStateStorage.getInstance().getDecodeStateListener();
        if (listener != null) {
            listener.onDecodingStopped();
        }
        player = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
