/*
 * Checks that StreamReader reads little-endian ints and longs and keeps reading across short
 * reads. It also checks that a stream ending early gives −1 from read and EOFException from
 * readInt.
 */
package com.belretra.cp.common.privateaudio.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;

import org.junit.Test;

public class StreamReaderTest {

    /** A stream that hands out one byte a read, as a network stream may. */
    private static InputStream trickle(byte... bytes) {
        // Caps every bulk read at one byte, so StreamReader has to loop until it has all the bytes
        // it asked for.
        return new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    @Test
    public void valuesAreLittleEndianAndShortReadsAreRefused() throws Exception {
        // Bytes 1, 2, 3, 4 read least significant first give 0x04030201.
        assertEquals(0x04030201, StreamReader.readInt(trickle((byte) 1, (byte) 2, (byte) 3, (byte) 4)));
        // The low bytes 4, 3 make 0x0304 and the top bytes 2, 1 make 0x0102 in bits 48–63.
        assertEquals(0x0102L << 48 | 0x0304, StreamReader.readLong(trickle((byte) 4, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 2, (byte) 1)));

        byte[] into = new byte[5];
        // Three bytes are placed from offset 2, and the count is returned.
        assertEquals(3, StreamReader.read(trickle((byte) 9, (byte) 8, (byte) 7), into, 2, 3));
        assertArrayEquals(new byte[] {0, 0, 9, 8, 7}, into);
        // Only one of the two requested bytes exists, so the result is −1 and not a partial count.
        assertEquals(-1, StreamReader.read(trickle((byte) 9), into, 0, 2));
        // Two bytes cannot make an int, so readInt throws.
        assertThrows(EOFException.class, () -> StreamReader.readInt(trickle((byte) 1, (byte) 2)));
    }
}
