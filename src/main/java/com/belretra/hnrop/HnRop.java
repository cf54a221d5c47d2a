package com.belretra.hnrop;

/**
 * Java wrapper around the native stack.
 */
public class HnRop {
    public HnRop() {
    }

    /**
     * Starts the native stack.
     */
    public void start() {
        nativeStartStack();
    }

    /**
     * The JNI symbol name is derived from this package, class and method, so renaming any of them
     * breaks the native link.
     */
    private native void nativeStartStack();
}
