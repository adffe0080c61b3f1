/*
 * Builds a credential verification request: types, proof, evidence, parameters, an integrity check
 * and an expiry are set by chained calls, and finish yields a Content for
 * CredentialVerificationRequest.decode.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation

class CredentialVerificationRequestBuilder {
    /**
     * Starts at 0 and is replaced by initialize in the secondary constructor, which runs after
     * this field initializer.
     */
    var ptr: Long = 0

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

    constructor() {
        ptr = initialize()
    }

    external fun credentialType(credentialType: Array<String>): CredentialVerificationRequestBuilder

    external fun proof(verifiablePresentation: VerifiablePresentation): CredentialVerificationRequestBuilder

    external fun evidence(
        evidenceType: String,
        evidence: BinaryObject,
    ): CredentialVerificationRequestBuilder

    /**
     * T is erased at runtime, so the native side receives the value as a plain Object whatever T
     * is.
     */
    external fun <T : Any> parameters(
        key: String,
        value: T,
    ): CredentialVerificationRequestBuilder

    external fun integrityCheck(): CredentialVerificationRequestBuilder

    external fun expires(expires: Long): CredentialVerificationRequestBuilder

    external fun finish(): Content

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
