/*
 * Holds encoded message content: the builders' finish calls produce it, the decode functions take
 * it, and it exposes an id, a content type and a summary.
 */
package com.taldavex.selfsdk.kmp.message

class Content internal constructor(
    var ptr: Long,
) {
    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }
    }

    external fun id(): ByteArray

    external fun contentType(): ContentType

    external fun summary(): ContentSummary

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
