/*
 * Wraps a native object behind the mutable ptr and exposes one query, requestHash, which returns a
 * byte array.
 */
package com.taldavex.selfsdk.kmp.event

class Integrity(
    var ptr: Long
) {
    external fun requestHash(): ByteArray

    private external fun destroy()

    /**
     * Native release waits for garbage collection.
     */
    protected fun finalize() {
        destroy()
    }

    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }
    }

}
