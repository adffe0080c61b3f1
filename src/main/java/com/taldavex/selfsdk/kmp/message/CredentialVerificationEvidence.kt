/*
 * One evidence item from a verification request: a string naming the evidence type and the
 * BinaryObject that holds it.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.asset.BinaryObject

class CredentialVerificationEvidence internal constructor(var ptr: Long) {
    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }
    }

    external fun evidenceType(): String

    /**
     * Read through native code on each call; the Kotlin object caches nothing.
     */
    external fun binaryObject(): BinaryObject

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
