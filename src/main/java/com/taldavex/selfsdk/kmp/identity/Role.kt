package com.taldavex.selfsdk.kmp.identity

/**
 * What a key of a document may be used for.
 */
enum class Role {
    /**
     * An operation may grant a key several roles, or none at all.
     */
    ASSERTION, AUTHENTICATION, DELEGATION, INVOCATION, MESSAGING, VERIFICATION
}
