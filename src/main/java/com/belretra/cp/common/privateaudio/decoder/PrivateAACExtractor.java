/*
 * Extends AACExtractor for streams in which each packet starts with a little-endian int packet
 * type. An end-of-media packet carries nothing further. Any other packet carries a little-endian
 * long media time in milliseconds, followed by the AAC header that the superclass reads.
 */
package com.belretra.cp.common.privateaudio.decoder;

import java.io.IOException;

public class PrivateAACExtractor extends AACExtractor {
	public static final int PACKET_TYPE_AUDIO_DATA = 1;
	public static final int PACKET_TYPE_END_OF_MEDIA = 2;
	private long mediaTimeMs;
	private int packetType;

	@Override
	protected int readHeader() throws IOException {
		// Headers may be read only in the INITIAL or READY state. Any other state throws.
		if (state != State.INITIAL && state != State.READY) {
			throw new IllegalStateException();
		}
		// read packet type
		packetType = StreamReader.readInt(in);
		int ret;
		if (packetType == PACKET_TYPE_END_OF_MEDIA) {
			ret = RESULT_END_OF_MEDIA;
		} else {
			// read media time
			mediaTimeMs = StreamReader.readLong(in);
			// read aac header
			ret = super.readHeader();
		}
		return ret;
	}

	
	/**
	 * Holds the time from the most recent audio packet. An end-of-media packet leaves it
	 * unchanged.
	 */
	public long getMediaTimeInMs() {
		return mediaTimeMs;
	}
	
	
}
