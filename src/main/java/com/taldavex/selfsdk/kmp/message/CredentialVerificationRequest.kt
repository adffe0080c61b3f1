/*
 * Decodes a credential verification request from a Content, giving the credential types to verify,
 * proof presentations, evidence items, key-value parameters and an expiry.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation

class CredentialVerificationRequest internal constructor(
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

        external fun decode(content: Content): CredentialVerificationRequest
    }

    external fun credentialType(): Array<String>

    external fun proof(): Array<VerifiablePresentation>

    external fun evidence(): Array<CredentialVerificationEvidence>

    /**
     * Each parameter's value comes back as Any, the erased counterpart of the generic argument
     * given to the builder's parameters.
     */
    external fun parameters(): Array<CredentialVerificationParameter>

    external fun expires(): Long

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
