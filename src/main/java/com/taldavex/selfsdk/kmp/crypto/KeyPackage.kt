/*
 * Wraps a native object identified by the Long ptr, which no Kotlin code reads; toAddress and
 * fromAddress return PublicKey values.
 */
package com.taldavex.selfsdk.kmp.crypto

import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

class KeyPackage(
    private val ptr: Long
) {
    external fun toAddress(): PublicKey

    external fun fromAddress(): PublicKey

    private external fun destroy()

    /**
     * The garbage collector calls this at most once, at no fixed time, so the native release is
     * not prompt.
     */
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
