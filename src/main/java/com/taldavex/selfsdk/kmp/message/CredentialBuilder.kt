/*
 * Builds credential content: presentation, credential and asset each take one item and return the
 * builder, and finish yields a Content that Credential.decode can read.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation

class CredentialBuilder() {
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
     * Assigned while the instance is constructed; by then the companion's static init has loaded
     * the libraries, so initialize can be resolved.
     */
    var ptr = CredentialBuilder.initialize()

    external fun presentation(verifiablePresentation: VerifiablePresentation): CredentialBuilder

    external fun credential(verifiableCredential: VerifiableCredential): CredentialBuilder

    external fun asset(asset: BinaryObject): CredentialBuilder

    external fun finish(): Content

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
