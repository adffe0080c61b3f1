/*
 * Binds one native routine, sha3, which passes a byte array to the self library and returns a byte
 * array.
 */
package com.taldavex.selfsdk.kmp.crypto

class Hash {
    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        external fun sha3(source: ByteArray): ByteArray
    }
}
