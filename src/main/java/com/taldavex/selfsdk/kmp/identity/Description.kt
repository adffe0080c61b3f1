package com.taldavex.selfsdk.kmp.identity

import com.taldavex.selfsdk.kmp.keypair.PublicKey
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey as SigningPublicKey

/**
 * A key that a document names, either embedded in it or referenced from another document.
 */
interface Description {
    fun address(): PublicKey

    /**
     * Null when the description names no controller.
     */
    fun controller(): SigningPublicKey?
}
