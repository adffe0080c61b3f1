/*
 * Gives an id, a content type and an array of ContentSummaryDescription entries for a summarised
 * message.
 */
package com.taldavex.selfsdk.kmp.message

class ContentSummary internal constructor(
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

    /**
     * Each entry is a separate object that holds its own ptr and is finalized on its own.
     */
    external fun descriptions(): Array<ContentSummaryDescription>

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
