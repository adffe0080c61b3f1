package com.taldavex.selfsdk.kmp.credential

/**
 * Holds only a native handle: the terms under which a credential was shared.
 */
public class License internal constructor(public var ptr: Long) {
    /**
     * Runs when the class is initialised, so the native libraries are loaded before destroy is
     * ever called.
     */
    public companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }
    }

    private external fun destroy()

    /**
     * The native object is freed only when the collector finalises this wrapper.
     */
    protected fun finalize() {
        destroy()
    }
}
