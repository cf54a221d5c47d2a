/*
 * Static helpers that read exact-size little-endian ints and longs from an InputStream, looping
 * over short reads and turning a stream that ends early into an EOFException.
 */
package com.belretra.cp.common.privateaudio.decoder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StreamReader {
	/**
	 * Little-endian, so the bytes 01 00 00 00 decode to 1.
	 */
	private static ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;

	private StreamReader() {}
	
	private static int intValue(byte[] array, int start, int bytesCount) {
		ByteBuffer buf = ByteBuffer.wrap(array, start, bytesCount);
		buf.order(byteOrder);
		return buf.getInt();
	}
	
	private static long longValue(byte[] array, int start, int bytesCount) {
		ByteBuffer buf = ByteBuffer.wrap(array, start, bytesCount);
		buf.order(byteOrder);
		return buf.getLong();
	}
	
	/**
	 * Loops because InputStream.read may return fewer bytes than asked. Returns size on success,
	 * or -1 if the stream ends first, even when some bytes already arrived. A size of 0 returns 0
	 * without reading.
	 */
	public static int read(InputStream in, byte[] bytes, int offset, int size) throws IOException {
		int total = 0;
		while (total < size) {
			int remains = size - total;
			int n = in.read(bytes, offset + total, remains);
			if (n == -1) {
				total = -1;
				break;
			}
			total += n;
		}
		return total;
	}

	public static int readInt(InputStream in) throws IOException {
		byte[] buf = new byte[4];
		// Turning -1 into EOFException means callers never get a value built from partial bytes.
		if (StreamReader.read(in, buf, 0, 4) == -1) {
			throw new EOFException("Not enough input data");
		}
		return intValue(buf, 0, 4);
	}

	public static long readLong(InputStream in) throws IOException {
		byte[] buf = new byte[8];
		if (StreamReader.read(in, buf, 0, 8) == -1) {
			throw new EOFException("Not enough input data");
		}
		return longValue(buf, 0, 8);
	}

}
