/*
 * One summary entry: descriptionType names its kind, and the nullable getters expose chat text,
 * reference, attachment, credential or presentation strings, an asset or a signing payload type.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.asset.BinaryObject

class ContentSummaryDescription internal constructor(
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

    external fun descriptionType(): ContentSummaryDescriptionType

    /**
     * This getter and every one below it may return null, so callers must null-check whichever one
     * they read.
     */
    external fun chatMessage(): String?

    external fun chatReference(): ByteArray?

    external fun chatAttachment(): BinaryObject?

    external fun credential(): Array<String>?

    external fun presentation(): Array<String>?

    external fun asset(): BinaryObject?

    external fun signature(): SigningPayloadType?

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
