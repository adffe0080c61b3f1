package com.taldavex.selfsdk.kmp.identity

/**
 * The DID method of an address or of a referenced key.
 */
enum class Method {
    /**
     * AURE addresses print as did:aure:..., KEY addresses as did:key:....
     */
    AURE, KEY
}
