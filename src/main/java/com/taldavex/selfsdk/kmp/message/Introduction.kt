/*
 * Read-only view of a native introduction message: decode turns a Content into one, and the
 * getters return its document address, presentations, assets and tokens as Kotlin wrapper objects.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.token.Token

class Introduction(var ptr: Long) {
    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        external fun decode(content: Content): Introduction
    }

    external fun documentAddress(): PublicKey

    /**
     * Nullable, while assets and tokens are not, so callers must handle null here.
     */
    external fun presentations(): Array<VerifiablePresentation>?

    external fun assets(): Array<BinaryObject>

    external fun tokens(): Array<Token>

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
