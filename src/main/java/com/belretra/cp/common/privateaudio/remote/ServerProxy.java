/*
 * Process-wide HTTP client for the playback server. It posts and deletes this device's audio
 * playback request and fetches the delay and the video and audio presentation times from the
 * streamer. Each time value is fetched once, corrected by half the measured round trip, and cached
 * as a RemotePts that extrapolates locally until clearTimes drops it. Every request goes through
 * httpRequest, which returns -1 on a socket timeout and throws IllegalStateException on other I/O
 * failures.
 */
package com.belretra.cp.common.privateaudio.remote;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerProxy {
    private static final String TAG = "ServerProxy";

    /**
     * Serves both as the "no timeout" default, since only positive timeouts are applied, and as
     * the return code for a timed-out request.
     */
    private static final int SOCKET_TIMEOUT = -1;

    /**
     * These bounds apply only to the cached delay, not to the value sent in setDelay.
     */
    private static final int MIN_DELAY = 0;
    private static final int MAX_DELAY = 2000;

    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final ServerProxy instance = new ServerProxy();

    /**
     * Host used for both the playback URL, on fixed port 38520, and the streamer URL, on
     * streamerPort.
     */
    private String addr = "0.0.0.0";
    private String basePath = "/apps/clight/run";
    private String playbackPath = basePath + "/playback/0/content/audio";
    private String timePath = basePath + "/playback/0/time";
    private String streamerUri = "/pa";
    private int streamerPort = 18050;
    private String deviceId;

    /**
     * -1 means not cached; getCachedDelay fetches on that value, and clearTimes resets it.
     */
    private int delay = -1;

    /**
     * null means not yet fetched. EMPTY_PTS means the server gave no usable value, and it stays
     * cached until clearTimes.
     */
    private RemotePts videoPts;
    private RemotePts audioPts;

    public static final ServerProxy getInstance() {
        return instance;
    }

    private ServerProxy() {
    }

    public void setServerAddr(String addr) {
        this.addr = addr;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setStreamerUri(String uri) {
        this.streamerUri = uri;
    }

    public void setStreamerPort(int port) {
        this.streamerPort = port;
    }

    private int httpRequest(String requestUrl, String method, ResponseListener lnr) {
        return httpRequest(requestUrl, method, lnr, SOCKET_TIMEOUT);
    }

    /**
     * Returns the HTTP status, or -1 on a socket timeout, and throws IllegalStateException on
     * other I/O errors. The stream and the connection are closed in every case.
     */
    private int httpRequest(String requestUrl, String method, ResponseListener lnr, int timeout) {
        HttpURLConnection conn = null;
        InputStream is = null;
        int responseCode = -1;

        Log.i(TAG, "httpRequest(timeout=" + timeout + ") " + method + " " + requestUrl);

        try {
            URL url = new URL(requestUrl);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            // Only positive timeouts are applied, so SOCKET_TIMEOUT (-1) keeps the connection's
            // defaults.
            if (timeout > 0) {
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
            }

            // For 4xx and 5xx statuses, the getInputStream call below throws and ends in the
            // IOException branch, not in a returned code.
            responseCode = conn.getResponseCode();

            is = conn.getInputStream();

            if (lnr != null) {
                lnr.onResponse(is);
            }

        } catch (SocketTimeoutException ste) {
            Log.i(TAG, "httpRequest timed out. timeout=" + timeout);
            // The finally block still closes the stream and connection before this value is
            // returned.
            return SOCKET_TIMEOUT;
        } catch (IOException ioe) {
            throw new IllegalStateException(ioe);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                }
            }
            if(conn != null) {
                conn.disconnect();
            }
        }

        return responseCode;
    }

    private int httpRequest(String requestUrl, String method) {
        return httpRequest(requestUrl, method, null);
    }

    private String getBaseUrl() {
        return "http://" + addr + ":" + "38520";
    }

    private String getPlaybackUrl() {
        return getBaseUrl() + playbackPath;
    }

    /**
     * Time queries go to the streamer's port and URI rather than the playback base URL; with the
     * defaults this is port 18050 and path /pa/pts.
     */
    private String getTimePath() {
        return "http://" + addr + ":" + streamerPort + streamerUri + "/pts";
    }

    /**
     * The URL carries the delay exactly as passed, while the cached copy is clamped to 0..2000 ms;
     * for example, 2500 is cached as 2000.
     */
    public void setDelay(int delay) {
        String requestUrl = getPlaybackUrl() + "?deviceId=" + deviceId + "&delay=" + delay;
        this.delay = Math.max(MIN_DELAY, Math.min(MAX_DELAY, delay));

        httpRequest(requestUrl, "POST");
    }

    /**
     * Reads the "result" integer from the delay endpoint's JSON and reports -1 as 0. A timed-out
     * request leaves the handler's result at its default 0.
     */
    public int getDelay() {
        final String url = getTimePath() + "/delay";
        ResponseListener<Integer> handler = createIntResultHandler();
        httpRequest(url, "GET", handler);
        int delay = handler.getResult();

        if (delay == -1) {
            delay = 0;
        }

        return delay;
    }

    /**
     * Fetches only while the cache holds -1. Since getDelay never returns -1, one fetch fills the
     * cache until clearTimes.
     */
    public int getCachedDelay() {
        if (delay == -1) {
            delay = getDelay();
        }

        return delay;
    }

    /**
     * Query PTS to Server.
     *
     * @return -1: No PTS value
     *         -2: Socket timeout
     *         Positive: PTS value
     */
    public int getVideoPtsMs() {
        // Only the first call after clearTimes reaches the server, with a 300 ms timeout. A
        // timeout or a non-200 status returns without caching, so the next call retries.
        if (videoPts == null) {
            final ResponseListener<String> handler = createResponseBodyHandler();
            final String url = getTimePath() + "/video";
            final long startTime = System.nanoTime();
            final int ret = httpRequest(url, "GET", handler, 300);
            if (ret == SOCKET_TIMEOUT) {
                return -2;
            } else if (ret != HttpURLConnection.HTTP_OK) {
                return -1;
            }

            final long endTime = System.nanoTime();
            // Half the round trip approximates the one-way delay. A request taking 40 ms gives a
            // latency of 20, so a reported pts of 5000 is stored as 4980.
            final int latency = (int) ((endTime - startTime) / 2 / 1000000L);

            int pts = -1;
            try {
                // Integer.decode also accepts hex and octal prefixes; a body it cannot parse
                // leaves pts at -1.
                pts = Integer.decode(handler.getResult());
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "getVideoPtsMs failed: " + nfe);
            }

            // Caching EMPTY_PTS makes later reads return -1 without another request until
            // clearTimes.
            if (pts == -1) {
                videoPts = IRemotePts.EMPTY_PTS;
            } else {
                videoPts = new IRemotePts(pts - latency);
            }
        }

        return videoPts.getCurrentPtsMs();
    }

    /**
     * Same fetch-and-cache sequence as getVideoPtsMs, against the audio endpoint and its own
     * cache.
     */
    public int getAudioPtsMs() {
        if (audioPts == null) {
            final ResponseListener<String> handler = createResponseBodyHandler();
            final String url = getTimePath() + "/audio";
            final long startTime = System.nanoTime();
            final int ret = httpRequest(url, "GET", handler, 300);
            if (ret == SOCKET_TIMEOUT) {
                return -2;
            } else if (ret != HttpURLConnection.HTTP_OK) {
                return -1;
            }

            final long endTime = System.nanoTime();
            final int latency = (int) ((endTime - startTime) / 2 / 1000000L);

            int pts = -1;
            try {
                pts = Integer.decode(handler.getResult());
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "getAudioPtsMs failed: " + nfe);
            }

            if (pts == -1) {
                audioPts = IRemotePts.EMPTY_PTS;
            } else {
                audioPts = new IRemotePts(pts - latency);
            }
        }

        return audioPts.getCurrentPtsMs();
    }

    /**
     * Forces the next pts and delay reads to query the server again.
     */
    public void clearTimes() {
        Log.v(TAG, "clearTimes");
        audioPts = null;
        videoPts = null;
        delay = -1;
    }

    /**
     * Removes this device's playback request; the response body is not read.
     */
    public void stop() {
        String requestUrl = getPlaybackUrl() + "?deviceId=" + deviceId;
        httpRequest(requestUrl, "DELETE");
    }

    /**
     * Joins the whole body into one string and parses it as JSON. An IOException becomes
     * IllegalStateException, and malformed JSON or a missing "result" key becomes
     * IllegalArgumentException.
     */
    private ResponseListener<Integer> createIntResultHandler() {
        return new ResponseListener<Integer>() {
            private int result;

            @Override
            public void onResponse(InputStream response) {
                StringBuffer sb = new StringBuffer();
                BufferedReader br = new BufferedReader(new InputStreamReader(response));
                try {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    Log.v(TAG, "RESULT:" + sb.toString());
                    result = new JSONObject(sb.toString()).getInt("result");

                } catch (IOException e) {
                    throw new IllegalStateException(e);
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            @Override
            public Integer getResult() {
                return result;
            }
        };
    }

    /**
     * The body is returned with its line breaks removed, since readLine strips terminators. The
     * result stays null if onResponse is never called, as happens on a timeout.
     */
    private ResponseListener<String> createResponseBodyHandler() {
        return new ResponseListener<String>() {
            private String result;

            @Override
            public void onResponse(InputStream response) {
                StringBuffer sb = new StringBuffer();
                BufferedReader br = new BufferedReader(new InputStreamReader(response));
                try {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    Log.v(TAG, "RESULT:" + sb.toString());
                    result = sb.toString();

                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public String getResult() {
                return result;
            }
        };
    }
}
