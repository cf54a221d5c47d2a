/*
 * Builds the MediaFormat that an AAC MediaCodec decoder needs, including the two-byte "csd-0"
 * codec data. That data is packed in the AAC AudioSpecificConfig layout: a 5-bit profile, a 4-bit
 * sample-rate index and a 4-bit channel count.
 */
package com.belretra.cp.common.privateaudio.decoder;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class MediaFormatBuilder {
	
	public static MediaFormat createMediaFormat(int audioProfile, int sampleRate, int channelCount) {
		MediaFormat ret = new MediaFormat();
		ret.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
		ret.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
		ret.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
		ret.setInteger(MediaFormat.KEY_AAC_PROFILE, audioProfile);
		ByteBuffer csd0 = createCSD(audioProfile, channelCount, sampleRate);
		ret.setByteBuffer("csd-0", csd0);
		return ret;
	}
	
	private static ByteBuffer createCSD(int audioProfile, int channelCount, int sampleRate) {
		ByteBuffer ret = ByteBuffer.allocate(2);
		int idx = getSampleRateIndex(sampleRate);
		// The first byte holds the profile followed by the top three index bits. For example,
		// profile 2 at 44100 Hz gives index 4 and a first byte of (2<<3)|(4>>1) = 0x12.
		ret.put((byte)(audioProfile << 3 | idx >> 1)); // profile
		ret.position(1);
		// The low index bit becomes the top bit of the second byte. For index 4 with 2 channels
		// this gives (2<<3)|0 = 0x10.
		ret.put((byte)((channelCount << 3) & 0xFF | (idx << 7) & 0x80)); // channel
		ret.flip();
		return ret;
	}
	
	/**
	 * The index is the rate's position in the table, so 48000 gives 3. Any rate not in the table
	 * throws IllegalArgumentException.
	 */
	private static int getSampleRateIndex(int sampleRate) {
		final int[] samplerateIndexTable = new int[] {
				96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
				16000, 12000, 11025, 8000
		};
		int i = 0;
		for (; i < samplerateIndexTable.length; ++i) {
			if (samplerateIndexTable[i] == sampleRate) {
				break;
			}
		}
		
		if (i == samplerateIndexTable.length) {
			throw new IllegalArgumentException("Invalid sample rate " + sampleRate);
		}

		return i;
	}		
	
	private MediaFormatBuilder() {}

}
