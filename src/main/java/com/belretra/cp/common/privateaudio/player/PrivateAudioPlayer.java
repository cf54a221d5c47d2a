/*
 * Plays an AAC stream by running an AudioDecoder on a single-thread executor and writing the
 * decoded PCM to an AudioTrack. Each sample is held against a remote presentation time fetched
 * through the ServerProxy singleton. start resets the media clock and hands the executor to the
 * decoder. The decoder then calls back into DecoderEventHandler, which builds the track on
 * prefetch, decides per sample whether to play, skip or wait, writes output chunks, and releases
 * the track at end of stream or on stop. The AudioTrack field and the proxy's cached times are the
 * state shared across these callbacks.
 */
package com.belretra.cp.common.privateaudio.player;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.belretra.cp.common.privateaudio.decoder.AACExtractor;
import com.belretra.cp.common.privateaudio.decoder.AudioDecoder;
import com.belretra.cp.common.privateaudio.decoder.AudioTrackBuilder;
import com.belretra.cp.common.privateaudio.decoder.PrivateAACExtractor;
import com.belretra.cp.common.privateaudio.remote.ServerProxy;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class PrivateAudioPlayer implements AudioPlayer {

    private static final String TAG = "AACPlayer";
    public static final int SYNC_THRESHOLD = 90; // allowed gap (ms) between sample time and remote pts
    public static final int LAG_MS = 300; // delay requested from the server

    private AudioDecoder decoder;
    private AudioTrack at;
    /**
     * A single executor serves every start call; it is passed to decoder.start.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private MediaTime mediaTime;
    private String deviceId;
    /**
     * Number of counted sync failures after which the cached server times are dropped and the
     * count restarts from 0.
     */
    private int MAX_RETRY = 10;

    /**
     * update takes microseconds and stores nanoseconds (times 1000), and getCurrentTimeInMillis
     * divides by 1,000,000, so update(2500000) reads back as 2500 ms.
     */
    private class MediaTime {
        private static final boolean AUTO_CONTINUE = false;
        private long baseTime;
        private long mediaTimestamp;

        public synchronized void update(long mediatime) {
            baseTime = System.nanoTime();
            mediaTimestamp = mediatime * 1000;
        }

        public synchronized long getCurrentTimeInMillis() {
            return mediaTimestamp / 1000000;
        }
    }

    /**
     * The device id is set on the shared proxy first, so later delay requests carry it. Installing
     * a PrivateAACExtractor is what turns on the sync check in onReadSample.
     */
    public PrivateAudioPlayer(String url, String deviceId) {
        ServerProxy.getInstance().setDeviceId(deviceId);

        decoder = new AudioDecoder();
        decoder.setUrl(url);
        decoder.setAudioDecoderListener(new DecoderEventHandler());
        decoder.setAACExtractor(new PrivateAACExtractor());

        mediaTime = new MediaTime();
    }

    @Override
    public void start() throws RejectedExecutionException {
        try {
            mediaTime.update(0);
            decoder.start(executor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void stop() {
        decoder.stop();
    }

    @Override
    public long getMediaTime() {
        // Reports 0 whenever the decoder is not running, so the position of the last sample is not
        // returned after a stop.
        return decoder.isRunning() ? mediaTime.getCurrentTimeInMillis() : 0;
    }

    /**
     * retryCount counts sync failures and waits since the last reset, which happens at MAX_RETRY
     * or at end of media.
     */
    private class DecoderEventHandler implements AudioDecoder.AudioDecoderListener {
        private int retryCount = 0;

        @Override
        public void onPrefetch(MediaFormat mediaFormat) {
            Log.i(TAG, "OnPrefetch, sampleRate=" + getSampleRate(mediaFormat));

            // The delay request is a blocking HTTP call, so it runs on its own thread and does not
            // hold up creation of the track below.
            new Thread(new Runnable() {
                public void run() {
                    ServerProxy.getInstance().setDelay(PrivateAudioPlayer.LAG_MS);
                }
            }).start();

            // The track is built from the stream's sample rate and started before any decoded data
            // reaches onDecodedDataReceived.
            at = AudioTrackBuilder.createAudioTrack(getSampleRate(mediaFormat));
            at.play();
        }

        @Override
        public void onEndOfMedia() {
            Log.i(TAG, "OnEndOfMedia");
            ServerProxy proxy = ServerProxy.getInstance();
            // Dropping the cached times and the retry count makes the samples after the flush
            // resync against freshly fetched server times.
            proxy.clearTimes();

            retryCount = 0;
            decoder.flush();
        }

        @Override
        public boolean onReadSample(int size, AACExtractor extractor) {
            long timeUs = extractor.getSampleTime();
            mediaTime.update(timeUs);

            if (extractor instanceof PrivateAACExtractor) {
                return checkTimeGap((PrivateAACExtractor) extractor);
            }

            return true;
        }

        /**
         * Both checks use a strict greater-than, so a gap of exactly the threshold counts as in
         * sync. With a threshold of 90, pts 1090 against devicePts 1000 is not fast.
         */
        private boolean isFast(int pts, int devicePts, int threshold) {
            return ((pts - devicePts) > threshold);
        }

        private boolean isSlow(int pts, int devicePts, int threshold) {
            return ((devicePts - pts) > threshold);
        }

        /**
         * Each call counts one failure. On reaching MAX_RETRY (10), the server times are cleared,
         * so the next pts read queries the server again.
         */
        private void checkRetryCount() {
            retryCount++;

            // for safety, if retry count reaches max just clear times.
            if (retryCount >= MAX_RETRY) {
                ServerProxy.getInstance().clearTimes();
                retryCount = 0;
            }
        }

        /**
         * A timeout and "no value" both come back as -1, so callers test only for a negative
         * result. Audio pts is consulted only when video pts is exactly -1.
         */
        private int getBasePts() {
            ServerProxy proxy = ServerProxy.getInstance();

            int basePts;

            // video pts first, audio pts as fallback; values below -1 mean a timeout
            int videoPts = proxy.getVideoPtsMs();
            if (videoPts < -1) {
                basePts = -1;
            } else if (videoPts != -1) {
                basePts = videoPts;
            } else {
                int audioPts = proxy.getAudioPtsMs();
                if (audioPts < -1) {
                    basePts = -1;
                } else if (audioPts != -1) {
                    Log.v(TAG, "Use audioPts=" + audioPts);
                    basePts = audioPts;
                } else {
                    basePts = -1;
                }
            }

            return basePts;
        }

        /**
         * The first pts read after a clear issues the HTTP request. A sample more than
         * SYNC_THRESHOLD ms behind the remote pts is dropped. One more than SYNC_THRESHOLD ms
         * ahead waits out the gap, or is dropped with the times refetched when the gap exceeds
         * 2000 ms.
         */
        public boolean checkTimeGap(PrivateAACExtractor extractor) {
            ServerProxy svProxy = ServerProxy.getInstance();

            boolean playSample = true;

            // no video pts available: play without syncing
            if (svProxy.getVideoPtsMs() == -1) {
                return playSample;
            }

            // A timeout above returns -2 without caching a value, so getBasePts below issues
            // another request.
            int mediaTime = (int) extractor.getMediaTimeInMs();
            int pts = getBasePts();
            if (pts < 0) {
                Log.w(TAG, "checkTimeGap() Failed to get PTS. retryCount:" + retryCount);
                checkRetryCount();
                playSample = false;
            } else if (isSlow(mediaTime, pts, SYNC_THRESHOLD)) {
                int diff = (pts - mediaTime);
                Log.v(TAG, "Frame pts:" + mediaTime + " decoder pts:" + pts + " diff:" + diff);
                Log.v(TAG, "Too late sample, skip, retryCount:" + retryCount);
                checkRetryCount();
                playSample = false;
            } else if (isFast(mediaTime, pts, SYNC_THRESHOLD)) {
                final int diff = (mediaTime - pts);
                Log.v(TAG, "Frame pts:" + mediaTime + " decoder pts:" + pts + " diff:" + diff);

                // too far ahead to wait for: drop the sample and refetch times
                final int MAX_FOR_SLEEP = 2000;
                // Example: mediaTime 4000 against pts 1500 gives a diff of 2500, so the sample is
                // dropped without touching retryCount. A diff of 500 would sleep 500 ms and then
                // play the sample.
                if (diff > MAX_FOR_SLEEP) {
                    Log.v(TAG, "Too fast sample: diff:" + diff);

                    ServerProxy.getInstance().clearTimes();
                    playSample = false;
                } else {
                    Log.v(TAG, "Too fast sample, sleep for " + diff + "(ms) retryCount:" + retryCount);
                    checkRetryCount();

                    try {
                        // The sleep blocks the calling decoder callback until the remote clock
                        // should have caught up; an interruption becomes an unchecked exception.
                        Thread.sleep(diff);
                    } catch (InterruptedException e) { throw new IllegalStateException(e); }
                }
            }

            return playSample;
        }

        @Override
        public void onDecodedDataReceived(ByteBuffer outputBuffer, MediaCodec.BufferInfo info) {
            // Copies exactly info.size bytes from the buffer's current position. The track must
            // already exist from onPrefetch.
            byte[] chunk = new byte[info.size];
            outputBuffer.get(chunk);

            at.write(chunk, 0, info.size);
        }

        @Override
        public void onFormatChanged(MediaFormat mediaFormat) {
            Log.i(TAG, "onFormatChanged() sampleRate=" + getSampleRate(mediaFormat));

            // setPlaybackRate takes a rate in Hz, so the new sample rate is applied to the
            // existing track rather than building a new one.
            at.setPlaybackRate(getSampleRate(mediaFormat));
        }

        private int getSampleRate(MediaFormat mediaFormat) {
            return mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }

        @Override
        public void onEndOfStream() {
            Log.i(TAG, "onEndOfStream()");

            // Null check tolerates a missing track and repeat calls; clearing the field stops and
            // releases it only once.
            if (at != null) {
                at.stop();
                at.release();
                at = null;
            }
        }

        @Override
        public void onDecoderStopped() {
            Log.i(TAG, "onDecodingStopped()");

            // Releases the track the same way as onEndOfStream, and also clears the server times
            // so that a later start fetches fresh ones.
            if (at != null) {
                at.stop();
                at.release();
                at = null;
            }

            ServerProxy proxy = ServerProxy.getInstance();
            proxy.clearTimes();
        }
    }
}
