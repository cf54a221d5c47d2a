/*
 * Feeds PrivateAACExtractor byte streams built by AudioPackets and checks the packet time, the
 * ADTS header fields and the frame body it reads. It also checks the end-of-media result and that
 * headers with a broken sync word or sampling index are refused.
 */
package com.belretra.cp.common.privateaudio.decoder;

import static com.belretra.cp.common.privateaudio.AudioPackets.adtsFrame;
import static com.belretra.cp.common.privateaudio.AudioPackets.join;
import static com.belretra.cp.common.privateaudio.AudioPackets.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

public class AdtsParsingTest {

    private static PrivateAACExtractor extractor(byte[] stream) {
        PrivateAACExtractor extractor = new PrivateAACExtractor();
        extractor.setDataSource(new ByteArrayInputStream(stream));
        return extractor;
    }

    @Test
    public void packetsAndAdtsHeadersAreReadOrRefused() {
        // One packet at 1234 ms carrying a frame with sampling index 3, fill byte 7 and a 100-byte
        // body, followed by the end-of-media packet.
        PrivateAACExtractor extractor = extractor(join(packet(1234, adtsFrame(3, 7, 100)), packet(0, null)));
        extractor.prefetch();
        assertEquals(1234, extractor.getMediaTimeInMs());
        // In the ADTS sampling table, index 3 is 48,000 Hz; the channel configuration 2 comes from
        // the frame header.
        assertEquals(48000, extractor.getSampleRate());
        assertEquals(2, extractor.getChannelConfig());

        ByteBuffer body = ByteBuffer.allocate(200);
        // The body is written at the buffer's position, which advances by the 100 bytes read.
        assertEquals("the frame length less the 7-byte header", 100, extractor.readSampleData(body, 0));
        assertEquals(100, body.position());
        assertEquals(7, body.get(99));
        extractor.advance();
        // After advance the next packet is the end marker, so reading reports RESULT_END_OF_MEDIA.
        assertEquals(AACExtractor.RESULT_END_OF_MEDIA, extractor.readSampleData(body, 0));

        byte[] badSync = adtsFrame(4, 0, 10);
        // 0x01 in the second byte breaks the 12-bit sync word that begins 0xFF 0xF.
        badSync[1] = 0x01;
        assertThrows(IllegalArgumentException.class, () -> extractor(packet(0, badSync)).prefetch());
        // ADTS sampling indexes run 0 to 11, so 12 must be refused.
        assertThrows(IllegalArgumentException.class, () -> extractor(packet(0, adtsFrame(12, 0, 10))).prefetch());
    }
}
