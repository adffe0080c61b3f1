/*
 * Description variant for a referenced key: like Embedded it gives an address and an optional
 * signing controller, and it adds method for the Method recorded with it. Each accessor is native,
 * and finalize frees the native side.
 */
package com.taldavex.selfsdk.kmp.identity

import com.taldavex.selfsdk.kmp.keypair.PublicKey
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey as SigningPublicKey

class Reference(var ptr: Long) : Description {
    external fun method(): Method

    override external fun address(): PublicKey

    override external fun controller(): SigningPublicKey?

    private external fun destroy()

    // Kotlin compatible destroy
    protected fun finalize() {
        this.destroy()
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
