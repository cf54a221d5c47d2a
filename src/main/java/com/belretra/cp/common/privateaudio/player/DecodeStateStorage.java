/*
 * Process-wide holder for one decoding-state listener. Callers fetch the lazily created singleton,
 * register a listener, and other code reads it back to report a decode failure, a stop or a
 * success.
 */
package com.belretra.cp.common.privateaudio.player;

public class DecodeStateStorage {
    private static final String TAG = "[" + DecodeStateStorage.class.getSimpleName() + "]";


    /** event listener interface for decoding status */
    public interface IOnDecodeStateListener {
        public void onShowDecodingFailPopup();

        public void onDecodingStopped();

        public void onDecodingSucceed();
    }

    /** singleton implementation */
    private static DecodeStateStorage mInstance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance; the listener field
     * itself is read and written without locking.
     */
    public static synchronized DecodeStateStorage getInstance() {
        if (mInstance == null) {
            mInstance = new DecodeStateStorage();
        }
        return mInstance;
    }

    private DecodeStateStorage() {
    }

    private IOnDecodeStateListener mDecodeListener;

    /**
     * Replaces any earlier listener, and passing null clears it.
     */
    public void setDecodeStateListener(IOnDecodeStateListener listener) {
        mDecodeListener = listener;
    }

    public IOnDecodeStateListener getDecodeStateListener() {
        return mDecodeListener;
    }

}
