package com.taldavex.selfsdk.kmp.keypair

/**
 * A signing or an exchange public key, encoded the same way by both.
 */
interface PublicKey {
    /**
     * Signing keys encode with a leading 00 byte, exchange keys with 01.
     */
    fun encodeHex(): String

    fun encodeBytes(): ByteArray
}
