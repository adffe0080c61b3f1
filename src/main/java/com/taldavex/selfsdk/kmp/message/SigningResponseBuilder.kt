/*
 * Builds a signing response in native code. responseTo and status set which request it answers and
 * its outcome, payload, presentation and asset each take one item, and finish yields the Content
 * that SigningResponse.decode reads.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

class SigningResponseBuilder {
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

    var ptr: Long = initialize()

    external fun responseTo(requestId: ByteArray): SigningResponseBuilder

    external fun status(status: ResponseStatus): SigningResponseBuilder

    /**
     * Takes the payload together with the public keys of its signers, passed as one array.
     */
    external fun payload(payload: SigningPayload, signers: Array<PublicKey>): SigningResponseBuilder

    external fun presentation(presentation: VerifiablePresentation): SigningResponseBuilder

    external fun asset(asset: BinaryObject): SigningResponseBuilder

    external fun finish(): Content

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
