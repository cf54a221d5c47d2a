package com.belretra.cp.common.privateaudio;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** ADTS frames and the box's packets around them, as tests' data. */
public final class AudioPackets {

    private AudioPackets() {
    }

    /** An AAC LC stereo frame without CRC whose body is bodyLength bytes of fill. */
    public static byte[] adtsFrame(int sampleRateIndex, int fill, int bodyLength) {
        int length = bodyLength + 7;
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        frame[2] = (byte) ((1 << 6) | (sampleRateIndex << 2));
        frame[3] = (byte) ((2 << 6) | ((length >> 11) & 0x3));
        frame[4] = (byte) ((length >> 3) & 0xFF);
        frame[5] = (byte) (((length & 0x7) << 5) | 0x1F);
        frame[6] = (byte) 0xFC;
        for (int i = 7; i < length; i++) {
            frame[i] = (byte) fill;
        }
        return frame;
    }

    /** An audio packet (type 1, media time, frame), or the end-of-media packet for a null frame. */
    public static byte[] packet(long mediaTimeMs, byte[] frame) {
        ByteBuffer buffer = ByteBuffer.allocate(frame == null ? 4 : 12 + frame.length).order(ByteOrder.LITTLE_ENDIAN);
        if (frame == null) {
            return buffer.putInt(2).array();
        }
        return buffer.putInt(1).putLong(mediaTimeMs).put(frame).array();
    }

    public static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
