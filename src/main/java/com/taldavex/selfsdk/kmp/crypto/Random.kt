/*
 * Binds two native routines: id returns a new byte array, while readBytes returns nothing and
 * writes into the array the caller passes.
 */
package com.taldavex.selfsdk.kmp.crypto

class Random {
    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        external fun id(): ByteArray

        external fun readBytes(into: ByteArray)
    }
}
