/*
 * Pairs a document address with an identity operation inside a signing payload. create turns the
 * two into a SigningPayload, decode reads such a payload back into a wrapper, and the getters
 * return both parts.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.identity.Operation
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

class SigningIdentityDocumentOperation(var ptr: Long) {
    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        external fun create(documentAddress: PublicKey, operation: Operation): SigningPayload

        external fun decode(payload: SigningPayload): SigningIdentityDocumentOperation
    }

    external fun documentAddress(): PublicKey

    external fun operation(): Operation

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
