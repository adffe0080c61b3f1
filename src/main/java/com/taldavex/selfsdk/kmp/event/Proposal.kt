/*
 * Wraps a native object behind the read-only ptr and offers only toAddress and fromAddress as
 * PublicKey; its members match those of Commit and crypto.Welcome.
 */
package com.taldavex.selfsdk.kmp.event

import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

class Proposal(
    val ptr: Long
) {
    external fun toAddress(): PublicKey

    external fun fromAddress(): PublicKey

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }

    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }
    }

}
