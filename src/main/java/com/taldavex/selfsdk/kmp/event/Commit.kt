/*
 * Wraps a native object behind the read-only Long ptr, exposing only toAddress and fromAddress as
 * PublicKey; finalize passes release to native destroy.
 */
package com.taldavex.selfsdk.kmp.event

import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

class Commit(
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
