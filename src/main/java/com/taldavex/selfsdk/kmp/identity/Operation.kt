/*
 * Wraps a native identity operation: decodeBytes builds one from encoded bytes for a given
 * document address, and encodeBytes turns it back into bytes. The other accessors read its
 * sequence, hash and action summaries and check a signer. finalize releases the native side.
 */
package com.taldavex.selfsdk.kmp.identity

import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

class Operation(var ptr: Long) {
    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        external fun decodeBytes(documentAddress: PublicKey, operationBytes: ByteArray): Operation
    }

    external fun sequence(): Long

    external fun hash(): ByteArray

    external fun signedBy(signer: PublicKey): Boolean

    external fun actions(): Array<ActionSummary>

    external fun encodeBytes(): ByteArray

    private external fun destroy()

    // Kotlin compatible destroy
    protected fun finalize() {
        this.destroy()
    }
}
