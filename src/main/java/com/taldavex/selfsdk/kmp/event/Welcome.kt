/*
 * Wraps a native object behind the read-only ptr. Besides its PublicKey addresses, welcome returns
 * a crypto.Welcome, which carries its own ptr and finalizer, so each wrapper is released on its
 * own collection.
 */
package com.taldavex.selfsdk.kmp.event

import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

class Welcome(
    val ptr: Long
) {
    external fun toAddress(): PublicKey

    external fun fromAddress(): PublicKey

    external fun welcome(): com.taldavex.selfsdk.kmp.crypto.Welcome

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
