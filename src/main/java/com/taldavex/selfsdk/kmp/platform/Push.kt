package com.taldavex.selfsdk.kmp.platform

import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

/**
 * Wraps a native push credential handle held in ptr; instances come from fcm or apns rather than
 * direct construction.
 */
class Push (
    private var ptr: Long
) {
    companion object {
        /**
         * Runs once on first companion access so the external functions bind; "self" loads last,
         * after the libraries it depends on.
         */
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        /**
         * Returns a new push formatted from the provided inputs
         * @param applicationAddress the address of the app you want to integrate with Self
         * @param credential the push registration token provided to your application by google
         * @return a push wrapper object for the fcm push registration token you provided
         */
        external fun fcm(
            applicationAddress: PublicKey,
            credential: String
        ): Push

        /**
         * Returns a new push formatted from the provided inputs
         * @param applicationAddress the address of the app you want to integrate with Self
         * @param credential the push registration token provided to your application by apple
         * @return a push wrapper object for the apns push registration token you provided
         */
        external fun apns(
            applicationAddress: PublicKey,
            credential: String
        ): Push
    }

    /**
     * Clean up native context
     */
    private external fun destroy()

    /**
     * Clean up the push token on finalize
     */
    protected fun finalize() {
        // Frees the native handle at collection time; nothing else in this class releases it.
        destroy()
    }
}
