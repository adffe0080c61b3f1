package com.taldavex.selfsdk.kmp.platform

import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

/**
 * Wraps a native attestation handle held in ptr; instances come from the factory functions below,
 * whose native side supplies the handle.
 */
class Attestation (
    private var ptr: Long
) {
    companion object {
        /**
         * Loaded when the companion is first touched, before any external call binds. The
         * dependencies load ahead of "self" so the main library can resolve them.
         */
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        /**
         * Returns a new integrity formatted from the provided inputs
         * @param applicationAddress the address of the app you want to integrate with Self
         * @param integrityToken the integrity token provided to your application by android
         * @return an attestation wrapper object for the play integrity response you provided
         */
        external fun playIntegrity(
            applicationAddress: PublicKey,
            integrityToken: ByteArray
        ): Attestation

        /**
         * Returns a new integrity formatted from the provided inputs
         * @param applicationAddress the address of the app you want to integrate with Self
         * @param integrityToken the integrity token provided to your application by apple
         * @return an attestation wrapper object for the device check response you provided
         */
        external fun deviceCheck(
            applicationAddress: PublicKey,
            integrityToken: ByteArray
        ): Attestation
    }

    /**
     * Clean up native context
     */
    private external fun destroy()

    /**
     * Clean up the attestation on finalize
     */
    protected fun finalize() {
        // The native handle is released only here, when the object is collected, so its lifetime
        // follows the garbage collector rather than scope.
        destroy()
    }
}
