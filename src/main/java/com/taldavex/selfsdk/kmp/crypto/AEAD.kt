/*
 * Binds two native file routines: encryptFile takes source and destination paths and returns a
 * byte array, and decryptFile takes such a path pair plus a key array.
 */
package com.taldavex.selfsdk.kmp.crypto

class AEAD {
    companion object {
        /**
         * Runs once when the class is first initialized; self loads last, after the four system
         * libraries.
         */
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        external fun encryptFile(source: String, destination: String): ByteArray

        external fun decryptFile(source: String, destination: String, encryptionKey: ByteArray)
    }
}
