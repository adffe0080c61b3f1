/*
 * Description variant for an embedded key, exposing its address and an optional signing controller
 * through native calls; finalize frees the native side via destroy.
 */
package com.taldavex.selfsdk.kmp.identity

import com.taldavex.selfsdk.kmp.keypair.PublicKey
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey as SigningPublicKey

class Embedded(var ptr: Long) : Description {
    override external fun address(): PublicKey

    /**
     * Returns null when no controller is present.
     */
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
