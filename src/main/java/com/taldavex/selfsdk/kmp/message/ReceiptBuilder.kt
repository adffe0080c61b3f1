/*
 * Builds a receipt in native code: read and delivered each take one message id as bytes and can be
 * chained, and finish yields the Content that Receipt.decode reads.
 */
package com.taldavex.selfsdk.kmp.message

class ReceiptBuilder {
    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        private external fun initialize(): Long
    }

    var ptr: Long = initialize()

    external fun read(messageId: ByteArray): ReceiptBuilder

    external fun delivered(messageId: ByteArray): ReceiptBuilder

    external fun finish(): Content

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
