/*
 * Assembles a credential presentation request: presentation types, details made of a credential
 * type with parameters, an expiry and proof presentations are set by chained calls, and finish
 * gives a Content for CredentialPresentationRequest.decode.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation

class CredentialPresentationRequestBuilder() {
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

    var ptr = CredentialPresentationRequestBuilder.initialize()

    external fun presentationType(presentationType: Array<String>): CredentialPresentationRequestBuilder

    /**
     * Takes one credential type with its parameters, which come from
     * CredentialPresentationDetailParameter.create.
     */
    external fun details(
        credentialType: Array<String>,
        parameters: Array<CredentialPresentationDetailParameter>,
    ): CredentialPresentationRequestBuilder

    external fun expires(expires: Long): CredentialPresentationRequestBuilder

    external fun proof(verifiablePresentation: VerifiablePresentation): CredentialPresentationRequestBuilder

    external fun finish(): Content

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
