/*
 * Wraps a native object whose ptr stays private. Besides its PublicKey addresses, keyPackage
 * returns a crypto.KeyPackage, which has its own ptr and finalizer.
 */
package com.taldavex.selfsdk.kmp.event

import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

class KeyPackage(
    private val ptr: Long
) {
    external fun toAddress(): PublicKey

    external fun fromAddress(): PublicKey

    external fun keyPackage(): com.taldavex.selfsdk.kmp.crypto.KeyPackage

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
