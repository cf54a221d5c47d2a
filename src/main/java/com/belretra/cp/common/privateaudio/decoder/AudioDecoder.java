/*
 * Streams AAC audio from an HTTP URL through an AACExtractor into an Android MediaCodec and hands
 * each decoded buffer to an AudioDecoderListener. start() sets the running flag and runs the inner
 * Decoder, either on the caller's thread or on a given executor. Decoder opens the connection and,
 * with the feeder on, copies the network stream into a pipe on a separate thread for the extractor
 * to read. It then builds the codec from the prefetched track format and alternates queueing one
 * input sample with draining one output buffer until the codec flags end of stream or stop()
 * clears the flag. setUrl and setAACExtractor must be called before start, and all listener
 * callbacks run on the decoding thread.
 */
package com.belretra.cp.common.privateaudio.decoder;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.belretra.cp.common.privateaudio.player.DecodeStateStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import util.LogUtil;

public class AudioDecoder {

	private static final String TAG = "[" + AudioDecoder.class.getSimpleName() + "]";
	
	/**
	 * These timeouts are passed straight to MediaCodec's dequeue calls, so they are microseconds:
	 * 0 polls without waiting, -1 waits indefinitely and 1000 waits one millisecond.
	 */
	public static final int TIMEOUT_IMMEDIATE = 0;
	public static final int TIMEOUT_INFINITE = -1;
	public static final int TIMEOUT_DEFAULT = 1000;

	private String url;
	/**
	 * The HTTP response stream. Either the Feeder or the extractor reads it, and both Feeder.run
	 * and the Decoder's cleanup close it.
	 */
	private InputStream in;

	private Decoder actor = new Decoder();
	private Feeder feeder;
	private HttpURLConnection conn;

	private AACExtractor extractor;
	/**
	 * The last track format seen by checkFormatChanged. It stays null until the first sample,
	 * which makes the first sample count as a change.
	 */
	private MediaFormat format;
	private MediaCodec decoder; // call flush() and stop()

	private AudioDecoderListener lnr = NULL_LISTENER;
	/**
	 * Volatile because stop() runs on another thread than the decode loop that polls this flag.
	 */
	private volatile boolean running;
	/**
	 * readTimeout bounds the output dequeue and writeTimeout bounds the input dequeue. Both
	 * default to immediate, so each loop pass polls instead of blocking.
	 */
	private int readTimeout = TIMEOUT_IMMEDIATE;
	private int writeTimeout = TIMEOUT_IMMEDIATE;

	/**
	 * Never reassigned, so prefetch always takes the pipe path.
	 */
	private boolean useFeeder = true;
	private Executor feedThread = Executors.newSingleThreadExecutor();

	public interface AudioDecoderListener {
		/**
		 * Called immediately after prefetch.
		 */
		void onPrefetch(MediaFormat inputFormat);
		/**
		 * Called when the caller needs to write an input sample to the decoder.
		 * @param bytesRead the number of bytes read.
		 * @return true if input sample should be processed.
		 *         false, otherwise.
		 */
		<T extends AACExtractor> boolean onReadSample(int bytesRead, T extractor);
		/**
		 * Called when end of media is reached.
		 */
		void onEndOfMedia();
		/**
		 * Called after format information is changed.
		 */
		void onFormatChanged(MediaFormat format);
		/**
		 * Called when decoded data is received.
		 */
		void onDecodedDataReceived(ByteBuffer decoded, BufferInfo info);
		/**
		 * Called when end of stream is reached.
		 */
		void onEndOfStream();
		/**
		 * Called when the decoder stops.
		 */
		void onDecoderStopped();
	}

	/**
	 * Runs the decoding loop.
	 */
	private class Decoder implements Runnable {

		private int laterAgainCount = 0; // Retry counter

		@Override
		public synchronized void run() {
			// Fetched once from the singleton and possibly null, which is why every use below is
			// null-checked.
			DecodeStateStorage.IOnDecodeStateListener listener = DecodeStateStorage.getInstance().getDecodeStateListener();
			try {
				// The flag is set by start(), so a stop() before this run ends it at the first
				// check inside the loop.
				// Order matters: createDecoder reads the track format that the extractor learns
				// during prefetch.
				prefetch();
				prepareDecoder();
				lnr.onPrefetch(getInputFormat());

				if (listener != null) {
					// Reported once the connection and codec are ready, before any audio has been
					// decoded.
					listener.onDecodingSucceed();
				}

				BufferInfo info = new BufferInfo();
				do {
					if (!running) {
						break;
					}

					queueInputBuffer();
					dequeueOutputBuffer(info);
				} while (!checkEndOfStream(info));

			} catch (IllegalStateException e) {
				LogUtil.d(TAG, "run() Decoder, IllegalStateException, message=" + e.getMessage());

				// prefetch turns any non-200 reply into an IllegalStateException whose message
				// holds the status code, so a 503 reply is what raises the failure popup. Other
				// IllegalStateExceptions are only logged.
				if (e.getMessage() != null && e.getMessage().contains("503")) {
					if (listener != null) {
						listener.onShowDecodingFailPopup();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				// Cleared here so that isRunning reports false after every exit: end of stream,
				// stop(), or an exception.
				running = false;
				// The codec is null when prefetch or createDecoder failed before it was built.
				if (decoder != null) {
					decoder.stop();
					decoder.release();
				}

				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception ignore) {
				}
				try {
					if (conn != null) {
						conn.disconnect();
					}
				} catch (Exception ignore) {
				}
				try {
					// Any failure here, including a missing extractor, is swallowed so that both
					// stop notifications below still fire.
					extractor.reset();
				} catch (Exception ignore) {
				}

				lnr.onDecoderStopped();

				LogUtil.d(TAG, "run() Decoder, listener=" + listener);

				if (listener != null) {
					listener.onDecodingStopped();
				}

			}
			Log.i(TAG, "Decoder finished");
		}

		private void prepareDecoder() {
			decoder = createDecoder();
			decoder.start();
		}

		private boolean checkEndOfStream(BufferInfo info) {
			boolean ret = false;
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				lnr.onEndOfStream();
				ret = true;
			}
			return ret;
		}

		private void queueInputBuffer() {
			// Claims at most one free input slot per loop pass. With the default zero timeout, a
			// busy codec simply skips queueing this pass.
			int inIndex = decoder.dequeueInputBuffer(writeTimeout);
			if (inIndex >= 0) {
				final ByteBuffer buffer;
				// The indexed getInputBuffer call exists from API 21. Older releases index the
				// buffer array instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					buffer = decoder.getInputBuffer(inIndex);
				} else {
					buffer = decoder.getInputBuffers()[inIndex];
				}
				int sampleSize = extractor.readSampleData(buffer, 0);
				// RESULT_EOF queues an empty buffer flagged end of stream. The codec then emits
				// that flag on output, which ends the loop through checkEndOfStream.
				if (sampleSize == AACExtractor.RESULT_EOF) {
					decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				} else if (sampleSize == AACExtractor.RESULT_END_OF_MEDIA) {
					// End of media only notifies the listener: nothing is queued and the extractor
					// is not advanced.
					lnr.onEndOfMedia();
				} else {
					// A false return skips the sample and flushes the codec, but the extractor
					// still advances, so the next pass reads the following sample.
					if (lnr.onReadSample(sampleSize, extractor)) {
						// process sample
						if (checkFormatChanged()) {
							lnr.onFormatChanged(extractor.getTrackInfo());
						}
						decoder.queueInputBuffer(inIndex, 0, sampleSize, extractor.getSampleTime(), 0);
					} else {
						decoder.flush();
					}
					extractor.advance();
				}
			}
		}

		private void dequeueOutputBuffer(BufferInfo info) {
			// Negative INFO codes are handled by the named cases. The default case therefore
			// always holds a valid output index.
			int outIndex = decoder.dequeueOutputBuffer(info, readTimeout);
			switch (outIndex) {
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				Log.d(TAG, "OUTPUT_BUFERS_CHANGED");
				break;
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				Log.d(TAG, "OUTPUT_FORMAT_CHANGED");
				// The same callback also reports input-side rate changes from queueInputBuffer, so
				// listeners receive both input and output formats through it.
				lnr.onFormatChanged(decoder.getOutputFormat());
				break;
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				break;
			default:
				laterAgainCount = 0;

				final ByteBuffer buffer;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					buffer = decoder.getOutputBuffer(outIndex);
				} else {
					buffer = decoder.getOutputBuffers()[outIndex];
				}
				// The listener must consume or copy the buffer within this call, because it is
				// cleared and handed back to the codec straight after. A buffer flagged end of
				// stream is also delivered here before checkEndOfStream ends the loop.
				lnr.onDecodedDataReceived(buffer, info);

				buffer.clear();
				decoder.releaseOutputBuffer(outIndex, false);
				break;
			}
		}

		private boolean checkFormatChanged() {
			boolean ret = false;
			// Only the sample rate is compared. For example, a first sample at 44100 gives last 0
			// and reports a change, a second sample at 44100 does not, and one at 48000 does.
			MediaFormat newFormat = extractor.getTrackInfo();
			int last = 0;
			if (format != null) {
				last = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			}
			int current = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

			format = newFormat;
			if (last != current) {
				ret = true;
			}

			return ret;
		}

	}

	/**
	 * Feeder to separate IO thread.
	 */
	private class Feeder implements Runnable {

		private boolean initializing = false;
		/**
		 * This flag is separate from the decoder's own flag. It is checked only between reads, so
		 * a read that is blocked waiting finishes first.
		 */
		private boolean running;
		private Object lock = new Object();
		/**
		 * Chunk size for each copy from the network into the pipe.
		 */
		private byte[] bytes = new byte[1024];

		private PipedInputStream pin;
		private PipedOutputStream pout;

		Feeder() throws IOException {
			// Pipe capacity is 64 × 1024 = 65536 bytes. When the pipe is full, pout.write blocks
			// until the extractor reads, which paces network reading to decoding.
			pin = new PipedInputStream(64 * bytes.length);
			pout = new PipedOutputStream(pin);
		}

		InputStream getInputStream() {
			return pin;
		}

		@Override
		public void run() {
			Log.i(TAG, "Feeder start");
			running = true;
			try {
				while (running) {
					// Reads the outer class's HTTP stream, not the pipe.
					int n = in.read(bytes);
					if (n == -1) {
						break;
					}
					pout.write(bytes, 0, n);
					// wakes the extractor now; a reader of the pipe otherwise waits up to a second
					pout.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (in != null) in.close();
				} catch (Exception ignore) {}
				// Only the writing end is closed: the extractor still reads what the pipe holds, then
				// sees the end of the stream.
				try {
					pout.close();
					pout = null;
				} catch (Exception ignore) {}
				Log.i(TAG, "Feed terminated");
			}
		}

		public void stop() {
			running = false;
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setAACExtractor(AACExtractor target) {
		extractor = target;
	}

	public void setAudioDecoderListener(AudioDecoderListener lnr) {
		// Substituting the no-op listener lets the decoding code call callbacks without null
		// checks.
		if (lnr == null) {
			this.lnr = NULL_LISTENER;
		} else {
			this.lnr = lnr;
		}
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setWriteTimeout(int writeTimeout) {
		this.writeTimeout = writeTimeout;
	}

	/**
	 * Prefetch media data from the URL.
	 */
	private void prefetch() {
		// Failures here end up in the Decoder's catch blocks: a bad status as
		// IllegalStateException, and an IOException wrapped in RuntimeException.
		try {
			Log.i(TAG, "Open connection, url=" + url);
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();

			int rescode = conn.getResponseCode();
			LogUtil.d(TAG, "prefetch() response code:" + rescode);

			if (rescode != HttpURLConnection.HTTP_OK) {
				throw new IllegalStateException("response code:" + rescode);
			}

			in = conn.getInputStream();
			if (useFeeder) {
				// A new Feeder and pipe are created on every prefetch, while one executor thread
				// runs them all in turn.
				feeder = new Feeder();
				feedThread.execute(feeder);
				extractor.setDataSource(feeder.getInputStream());
			} else {
				extractor.setDataSource(in);
			}

			extractor.prefetch();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private MediaFormat getInputFormat() {
		return extractor.getTrackInfo();
	}

	/**
	 * Create AAC decoder.
	 */
	private MediaCodec createDecoder() {
		// The codec type comes from the MIME type of the prefetched track format rather than being
		// fixed.
		MediaFormat prefetchFormat = getInputFormat();
		String mime = prefetchFormat.getString(MediaFormat.KEY_MIME);
		try {
			MediaCodec decoder = MediaCodec.createDecoderByType(mime);
			// No surface, no crypto and flags 0 configure the codec as a decoder that returns
			// output in ByteBuffers.
			decoder.configure(prefetchFormat, null, null, 0);
			return decoder;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Start decoding.
	 */
	public void start(Executor executor) throws IOException {
		// The flag is set before the run starts, so a stop() called in between still takes effect.
		// With a null executor the call blocks until decoding ends.
		running = true;
		if (executor == null) {
			actor.run();
		} else {
			executor.execute(actor);
		}
	}

	public void stop() {
		// Only clears the flag. The loop sees it at the top of its next pass, and cleanup happens
		// on the decoding thread.
		running = false;
	}

	/**
	 * Flush decoder.
	 */
	public void flush() {
		if (decoder != null) {
			decoder.flush();
		}
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public interface OnReadListener {
		void onRead(ByteBuffer buffer, int bytesRead);
	}

	private static final AudioDecoderListener NULL_LISTENER = new AudioDecoderListener() {
		@Override
		public void onPrefetch(MediaFormat inputFormat) {}

		@Override
		public <T extends AACExtractor> boolean onReadSample(int sampleSize, T extractor) {
			// With no listener set, every sample is decoded.
			return true;
		}

		@Override
		public void onEndOfMedia() {}

		@Override
		public void onFormatChanged(MediaFormat format) {}

		@Override
		public void onDecodedDataReceived(ByteBuffer decoded, BufferInfo info) {}

		@Override
		public void onEndOfStream() {}

		@Override
		public void onDecoderStopped() {}
	};

}
