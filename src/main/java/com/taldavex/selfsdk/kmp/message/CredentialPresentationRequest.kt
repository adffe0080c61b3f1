/*
 * Decodes a request for credential presentations from a Content, exposing the requested
 * presentation types, per-credential details, proof presentations and an expiry value.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation

class CredentialPresentationRequest internal constructor(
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

        external fun decode(content: Content): CredentialPresentationRequest
    }

    external fun presentationType(): Array<String>

    external fun details(): Array<CredentialPresentationDetail>

    external fun proof(): Array<VerifiablePresentation>

    /**
     * The builder's expires takes the same Long type; the Kotlin side fixes no unit for it.
     */
    external fun expires(): Long

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
