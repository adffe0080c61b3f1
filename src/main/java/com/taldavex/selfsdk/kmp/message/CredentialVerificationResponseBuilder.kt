/*
 * Assembles a credential verification response in native code. The constructor gets a handle from
 * initialize, the chained setters fill it in, and finish turns it into a Content that
 * CredentialVerificationResponse.decode accepts.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.credential.VerifiableCredential

class CredentialVerificationResponseBuilder() {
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

    /**
     * Set during construction, after the companion init has loaded the libraries.
     */
    var ptr: Long = initialize()

    external fun responseTo(requestId: ByteArray): CredentialVerificationResponseBuilder

    external fun status(status: ResponseStatus): CredentialVerificationResponseBuilder

    external fun credential(verifiableCredential: VerifiableCredential): CredentialVerificationResponseBuilder

    external fun finish(): Content

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
