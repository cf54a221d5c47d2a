package com.belretra.cp.common.privateaudio;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * ADTS frames and the box's packets around them, as tests' data; the device's AAC decoder, as
 * Robolectric's pass-through codec; and what reaches its AudioTrack.
 */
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

    /** Gives the device an AAC decoder that hands each frame's body on as it is. */
    public static void passThroughAacDecoder() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    /** The bytes written to any AudioTrack while it is added to ShadowAudioTrack, and the last track. */
    public static class Played implements ShadowAudioTrack.OnAudioDataWrittenListener {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private AudioTrack track;

        @Override
        public synchronized void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
            bytes.write(audioData, 0, audioData.length);
            track = audioTrack;
        }

        public synchronized AudioTrack track() {
            return track;
        }

        public synchronized byte[] bytes() {
            return bytes.toByteArray();
        }
    }
}
