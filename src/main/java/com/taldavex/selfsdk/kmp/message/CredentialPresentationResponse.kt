/*
 * Decodes a reply to a presentation request from a Content: the id of the request answered, a
 * ResponseStatus, an optional error message and the returned presentations.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation

class CredentialPresentationResponse internal constructor(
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

        external fun decode(content: Content): CredentialPresentationResponse
    }

    external fun responseTo(): ByteArray

    external fun status(): ResponseStatus

    /**
     * Nullable, so callers must handle a null message whatever the status is.
     */
    external fun errorMessage(): String?

    external fun presentations(): Array<VerifiablePresentation>

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
