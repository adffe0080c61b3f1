/*
 * Kinds of signing payload; only identity document operations exist.
 */
package com.taldavex.selfsdk.kmp.message

enum class SigningPayloadType {
    IDENTITY_DOCUMENT_OPERATION
}
