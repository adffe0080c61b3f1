/*
 * Decodes credential content from a Content and exposes its verifiable presentations, verifiable
 * credentials and binary assets as arrays; CredentialBuilder produces the matching Content.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation

class Credential internal constructor(var ptr: Long) {
    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        /**
         * The Kotlin side does no type check on content before the native call.
         */
        external fun decode(content: Content): Credential
    }

    external fun presentations(): Array<VerifiablePresentation>

    external fun credentials(): Array<VerifiableCredential>

    external fun assets(): Array<BinaryObject>

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
