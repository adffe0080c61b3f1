package com.taldavex.selfsdk.kmp.token

/**
 * Wraps a native token handle; instances come from the account's registration and push calls.
 */
class Token(
    private var ptr: Long
) {
    /**
     * Runs when the class is initialised, so the libraries are loaded before destroy can run.
     */
    companion object {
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
     * The native token is released only when this object is collected.
     */
    protected fun finalize() {
        destroy()
    }
}
