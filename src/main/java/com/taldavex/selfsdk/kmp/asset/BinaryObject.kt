/*
 * Wraps a native binary object handle and exposes its id, key, hash, data and MIME type through
 * external accessors. Instances come from create or from Account methods, and finalize releases
 * the native side.
 */
package com.taldavex.selfsdk.kmp.asset

class BinaryObject(private var ptr: Long) {
    external fun id(): ByteArray?
    external fun key(): ByteArray?
    external fun hash(): ByteArray?
    external fun data(): ByteArray?
    external fun mimeType(): String

    private external fun destroy()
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

        /**
         * Builds the object natively from the given MIME type and bytes.
         */
        external fun create(mimeType: String, data: ByteArray): BinaryObject
    }
}
