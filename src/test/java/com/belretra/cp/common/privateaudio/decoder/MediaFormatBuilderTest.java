/*
 * Checks that the csd-0 buffer MediaFormatBuilder builds for AAC LC at 48,000 Hz mono is the
 * two-byte AudioSpecificConfig.
 */
package com.belretra.cp.common.privateaudio.decoder;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaFormatBuilderTest {

    @Test
    public void csd0IsTheAudioSpecificConfig() {
        MediaFormat format = MediaFormatBuilder.createMediaFormat(MediaCodecInfo.CodecProfileLevel.AACObjectLC, 48000, 1);

        ByteBuffer csd = format.getByteBuffer("csd-0");
        // 5 bits profile 2, 4 bits rate index 3, 4 bits one channel: 00010 0011 0001 000
        assertEquals(2, csd.remaining());
        // The bits 00010001 10001000 read as the bytes 0x11 and 0x88.
        assertEquals(0x11, csd.get(0) & 0xFF);
        assertEquals(0x88, csd.get(1) & 0xFF);
    }
}
