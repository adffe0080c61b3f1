/*
 * Read-only view of a native signing response: decode turns a Content into one, and the getters
 * return the request id it answers, its status, an optional error message, payloads, presentations
 * and assets.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation

class SigningResponse(var ptr: Long) {
    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        external fun decode(content: Content): SigningResponse
    }

    external fun responseTo(): ByteArray

    external fun status(): ResponseStatus

    external fun errorMessage(): String?

    external fun payloads(): Array<SigningPayload>

    /**
     * Nullable, unlike payloads and assets.
     */
    external fun presentations(): Array<VerifiablePresentation>?

    external fun assets(): Array<BinaryObject>

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
