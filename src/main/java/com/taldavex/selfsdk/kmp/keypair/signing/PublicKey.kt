/*
 * Wraps a natively held signing public key: the companion builds one from hex or bytes, the
 * instance encodes it back, and finalization passes it to destroy.
 */
package com.taldavex.selfsdk.kmp.keypair.signing

class PublicKey internal constructor(private var ptr: Long): com.taldavex.selfsdk.kmp.keypair.PublicKey {
    companion object {
        /**
         * Runs in the class's static initializer, so these libraries are loaded in this order
         * before any external call on the class can resolve.
         */
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        external fun decodeHex(publicKeyHex: String): PublicKey

        external fun decodeBytes(publicKeyBytes: ByteArray): PublicKey
    }

    override external fun encodeHex(): String

    override external fun encodeBytes(): ByteArray

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
