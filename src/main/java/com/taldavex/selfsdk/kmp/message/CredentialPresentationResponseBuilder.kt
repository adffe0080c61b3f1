/*
 * Builds a presentation response: responseTo records the request id, status sets the
 * ResponseStatus, presentation takes a verifiable presentation, and finish returns a Content for
 * CredentialPresentationResponse.decode.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation

class CredentialPresentationResponseBuilder() {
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

    var ptr = CredentialPresentationResponseBuilder.initialize()

    /**
     * Takes the id as a ByteArray, the same type that Content.id returns.
     */
    external fun responseTo(requestId: ByteArray): CredentialPresentationResponseBuilder

    external fun status(status: ResponseStatus): CredentialPresentationResponseBuilder

    external fun presentation(verifiablePresentation: VerifiablePresentation): CredentialPresentationResponseBuilder

    external fun finish(): Content

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
