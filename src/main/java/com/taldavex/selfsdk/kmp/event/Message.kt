/*
 * Wraps a native object through the mutable ptr and exposes read-only accessors: id bytes, to and
 * from PublicKey, Content, and sequence and timestamp as Long values.
 */
package com.taldavex.selfsdk.kmp.event

import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.Content

class Message(
    var ptr: Long
) {

    external fun id(): ByteArray

    external fun toAddress(): PublicKey

    external fun fromAddress(): PublicKey

    external fun content(): Content

    external fun sequence(): Long

    external fun timestamp(): Long

    private external fun destroy()

    /**
     * This is the only path to destroy, so release depends on garbage collection.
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
