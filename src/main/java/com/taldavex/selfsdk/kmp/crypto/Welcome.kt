/*
 * Wraps a native object behind the public Long ptr; toAddress and fromAddress return PublicKey
 * values, and finalize passes release to native destroy when the object is collected.
 */
package com.taldavex.selfsdk.kmp.crypto

import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

class Welcome(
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
