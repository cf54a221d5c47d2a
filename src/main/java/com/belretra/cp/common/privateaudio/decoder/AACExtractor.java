/*
 * Pulls ADTS AAC frames one at a time from an InputStream. readHeader parses six header bytes
 * through AACParser into an AACHeader; readSampleData copies the frame body into the caller's
 * buffer; advance moves on to the next frame. A State field enforces the call order:
 * setDataSource, then prefetch from INITIAL, then getTrackInfo built from the first header, then
 * repeated readSampleData and advance. The sample time grows by one rounded-up 1024-sample
 * duration per frame, and stream IOExceptions are rethrown as IllegalStateException.
 */
package com.belretra.cp.common.privateaudio.decoder;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class AACExtractor {

    protected static final String TAG = AACExtractor.class.getSimpleName();

    /**
     * READY means the next bytes are a header. READ_HEADER means a header is parsed but its
     * seventh byte and body are unread. READ_BODY means the body was handed out and advance must
     * run. FINISH follows a short read, and ERROR follows a short skip in advance.
     */
    protected enum State {
        INITIAL,
        READY,
        READ_HEADER,
        READ_BODY,
        FINISH,
        ERROR;
    }

    public static final int RESULT_EOF = -1;

    public static final int RESULT_END_OF_MEDIA = -2;

    public static final int RESULT_OK = 0;

    /**
     * Only six of the seven ADTS header bytes are read here, so body lengths subtract one byte
     * more.
     */
    private static final int HEADER_SIZE = 6;

    protected State state = State.INITIAL;

    private int sampleRate;

    private int channelConfig;

    private int profile;

    private ByteBuffer hdrBuf = ByteBuffer.allocate(HEADER_SIZE);

    /**
     * Starts at 5 KiB and is replaced when a frame body is larger; the larger buffer is kept for
     * later frames and also across reset.
     */
    private ByteBuffer bodyBuf = ByteBuffer.allocate(5 * 1024);

    protected AACHeader header;

    protected InputStream in;

    /**
     * Grows by frameDurationUs each time a full body is read or skipped, so after n frames it
     * holds n frame durations.
     */
    private long currentTimeUs = 0;

    private long frameDurationUs;

    AACExtractor() {
    }

    /**
     * From READY it parses the next header and falls through into reading its body. Each call
     * returns the body length, RESULT_EOF, or RESULT_OK.
     */
    public int readSampleData(ByteBuffer byteBuf, int offset) throws IllegalStateException {
        int result = RESULT_EOF;
        int retLen = 0;
        bodyBuf.clear();
        int readLen = 0;
        byte[] data = bodyBuf.array();
        try {
            switch (state) {
                case READY:
                    int hr = readHeader();
                    if (hr == RESULT_EOF) {
                        state = State.FINISH;
                        break;
                    } else if (hr == RESULT_END_OF_MEDIA) {
                        state = State.READY;
                        result = RESULT_END_OF_MEDIA;
                        break;
                    } else {
                        state = State.READ_HEADER;
                    }

                case READ_HEADER:
                    // skip the last header byte that readHeader() leaves in the stream
                    in.read();
                    // Example: frameLength 371 leaves 371 - 6 - 1 = 364 body bytes to read.
                    int bodyLen = header.frameLength - HEADER_SIZE - 1;
                    if (bodyLen > data.length) {
                        bodyBuf = ByteBuffer.allocate(bodyLen);
                        data = bodyBuf.array();
                    }
                    retLen = StreamReader.read(in, data, readLen, bodyLen);
                    // A short body read returns RESULT_EOF, because result still holds its initial
                    // value.
                    if (retLen != bodyLen) {
                        state = State.FINISH;
                        break;
                    } else {
                        currentTimeUs += frameDurationUs;
                    }
                    state = State.READ_BODY;

                // READ_BODY, FINISH, ERROR and INITIAL also land here with retLen 0 and return
                // RESULT_OK, so only the call that reaches end of stream reports RESULT_EOF.
                default:
                    if (retLen > 0) {
                        // Copies retLen bytes, starting at data[offset], into byteBuf at its
                        // current position.
                        byteBuf.put(data, offset, retLen);
                        result = retLen;
                    } else {
                        result = RESULT_OK;
                    }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /**
     * Call this once after setDataSource; getTrackInfo depends on the rate, channels and profile
     * stored from this first header. Any state other than INITIAL throws.
     */
    public void prefetch() {
        try {
            if (state != State.INITIAL) {
                throw new IllegalStateException();
            }
            int rh = readHeader();
            if (rh == RESULT_OK) {
                state = State.READ_HEADER;
            } else if (rh == RESULT_END_OF_MEDIA) {
                state = State.READY;
            } else if (rh == RESULT_EOF) {
                state = State.FINISH;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected int readHeader() throws IOException {
        int result = RESULT_OK;
        // A header may be read only from INITIAL or READY, meaning before any body is pending.
        if (state != State.INITIAL && state != State.READY) {
            throw new IllegalStateException();
        }
        hdrBuf.clear();
        byte[] data = hdrBuf.array();
        int retLen = StreamReader.read(in, data, 0, HEADER_SIZE);
        if (HEADER_SIZE != retLen) {
            result = RESULT_EOF;
        } else {
            dumpBytes(data, HEADER_SIZE);

            AACParser p = new AACParser();
            AACHeader hdr = new AACHeader();
            p.parse(hdrBuf, hdr);

            // A frame length below 7 would give a negative body length.
            if (hdr.frameLength < HEADER_SIZE + 1) {
                throw new IllegalArgumentException("Invalid aac_frame_length, " + hdr.frameLength);
            }

            // Each header overwrites these fields, and frameDurationUs follows the latest rate:
            // 44100 Hz gives (1024000000 + 44099) / 44100 = 23220 µs, and 48000 Hz gives 21334 µs.
            sampleRate = hdr.sampleRate;
            channelConfig = hdr.channelConfig;
            profile = hdr.profile;
            // duration of 1024 samples in microseconds, rounded up
            frameDurationUs = (1024000000 + (sampleRate - 1)) / sampleRate;

            this.header = hdr;
        }
        return result;
    }

    public MediaFormat getTrackInfo() {
        return MediaFormatBuilder.createMediaFormat(getAudioProfile(), sampleRate, channelConfig);
    }

    /**
     * ADTS stores the object type minus one, so 0, 1 and 2 map to Main, LC and SSR, and 3 throws.
     * Before any header is read, profile is 0, which gives Main.
     */
    private int getAudioProfile() {
        int result = -1;
        switch (profile) {
            case 0:
                result = MediaCodecInfo.CodecProfileLevel.AACObjectMain;
                break;
            case 1:
                result = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
                break;
            case 2:
                result = MediaCodecInfo.CodecProfileLevel.AACObjectSSR;
                break;
            default:
                throw new IllegalArgumentException("Unknown profile type " + profile);
        }
        return result;
    }

    private void dumpBytes(byte[] data, int len) {
        StringBuffer sb = new StringBuffer();
        String ss = null;
        for (int i = 0; i < len; i++) {
            if ((i % 16) == 0) {
                sb.append("\n");
            }
            ss = Integer.toHexString(data[i] & 0xFF);
            if (ss.length() == 1) {
                ss = "0" + ss;
            }
            sb.append(ss).append(" ");
        }
    }

    public long getSampleTime() {
        return currentTimeUs;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    public void setDataSource(InputStream stream) {
        this.in = stream;
    }

    /**
     * In READ_BODY it only moves back to READY. In READ_HEADER, which only prefetch leaves, it
     * skips the seventh header byte and the body together and counts the frame, so frameLength 371
     * skips 365 bytes.
     */
    public void advance() throws IllegalStateException {
        try {
            switch (state) {
                case READY:
                case FINISH:
                    break;
                case READ_BODY:
                    state = State.READY;
                    break;
                case READ_HEADER:
                    int bodyLen = header.frameLength - HEADER_SIZE;
                    byte[] dummy = new byte[bodyLen];
                    int retLen = StreamReader.read(in, dummy, 0, bodyLen);

                    if (retLen != bodyLen) {
                        // ERROR persists: later advance and readSampleData calls do nothing, and
                        // readSampleData returns RESULT_OK.
                        state = State.ERROR;
                    } else {
                        currentTimeUs += frameDurationUs;
                        state = State.READY;
                    }
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns to INITIAL and drops the stream, so setDataSource and prefetch must run again before
     * reading.
     */
    public void reset() {
        hdrBuf.clear();
        bodyBuf.clear();
        header = null;
        in = null;
        currentTimeUs = 0;
        channelConfig = 0;
        profile = 0;
        sampleRate = 0;
        state = State.INITIAL;
    }
}
