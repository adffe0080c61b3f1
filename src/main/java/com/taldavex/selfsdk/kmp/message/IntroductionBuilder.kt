/*
 * Builds an introduction in native code. initialize gives the handle at construction and
 * documentAddress sets the address. presentation, asset and token each take a single item, and
 * finish yields the Content that Introduction.decode reads.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.token.Token

class IntroductionBuilder {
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

    external fun documentAddress(address: PublicKey): IntroductionBuilder

    external fun presentation(presentation: VerifiablePresentation): IntroductionBuilder

    external fun asset(asset: BinaryObject): IntroductionBuilder

    external fun token(token: Token): IntroductionBuilder

    external fun finish(): Content

    private external fun destroy()

    /**
     * destroy is private and called only here, so it runs only when the garbage collector
     * finalizes this builder.
     */
    protected fun finalize() {
        destroy()
    }
}
