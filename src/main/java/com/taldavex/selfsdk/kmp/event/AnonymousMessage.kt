/*
 * Wraps a native object through the mutable ptr. It is built from Content or decoded from bytes.
 * It gives back its id and content, encodes to bytes or a QR form, and lets its FlagSet be read or
 * replaced.
 */
package com.taldavex.selfsdk.kmp.event

import com.taldavex.selfsdk.kmp.message.Content

class AnonymousMessage(
    var ptr: Long
) {

    external fun id(): ByteArray

    external fun content(): Content

    external fun encodeQR(encoding: QrEncoding): ByteArray

    external fun encodeBytes(): ByteArray

    external fun flags(): FlagSet

    external fun setFlags(flags: FlagSet)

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
         * Both factories return a new wrapper whose finalizer later calls destroy, so each result
         * must not be shared past its collection.
         */
        external fun fromContent(content: Content): AnonymousMessage

        external fun decodeBytes(anonymousMessageBytes: ByteArray): AnonymousMessage
    }
}
