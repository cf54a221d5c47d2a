/*
 * Static helpers that size a streaming AudioTrack and a matching ByteBuffer for 16-bit stereo PCM
 * at a given sample rate. Both use twice the platform's minimum buffer size, so the buffer and the
 * track's buffer come out equal.
 */
package com.belretra.cp.common.privateaudio.decoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

public class AudioTrackBuilder {

	public static AudioTrack createAudioTrack(int sampleRate) {
		int stream = AudioManager.STREAM_MUSIC;
		int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
		int encoding = AudioFormat.ENCODING_PCM_16BIT;
		// Stream mode means PCM is written to the track piece by piece as it is decoded.
		int mode = AudioTrack.MODE_STREAM;
		int bufferSize = getMinBufferSize(sampleRate) * 2;
		return new AudioTrack(stream, sampleRate, channelConfig, encoding, bufferSize, mode);
	}

	public static int getMinBufferSize(int sampleRate) {
		int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
		int encoding = AudioFormat.ENCODING_PCM_16BIT;
		return AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
	}

	public static ByteBuffer createAudioBuffer(int sampleRate) {
		int minBufferSize = getMinBufferSize(sampleRate);
		// A heap buffer with the same size as the track buffer built by createAudioTrack.
		return ByteBuffer.allocate(minBufferSize * 2);
	}

	private AudioTrackBuilder() {
	}

}
