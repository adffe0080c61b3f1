/*
 * Exchange public key over a native handle, implementing the shared keypair PublicKey interface.
 * The companion's decodeHex and decodeBytes create keys from hex or raw bytes, and encodeHex and
 * encodeBytes give them back; finalize frees the native side.
 */
package com.taldavex.selfsdk.kmp.keypair.exchange

class PublicKey(private var ptr: Long):
    com.taldavex.selfsdk.kmp.keypair.PublicKey {
    override external fun encodeHex(): String

    override external fun encodeBytes(): ByteArray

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

        external fun decodeHex(publicKeyHex: String): PublicKey

        external fun decodeBytes(publicKeyBytes: ByteArray): PublicKey
    }
}
