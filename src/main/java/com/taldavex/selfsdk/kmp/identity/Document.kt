/*
 * Wraps a native identity document, which is either created fresh or adopted from an existing
 * handle. It answers key validity and role checks at a given time value `at`, with separate
 * methods for signing and exchange keys. create hands back an OperationBuilder for drafting
 * changes, and finalize frees the native side via destroy.
 */
package com.taldavex.selfsdk.kmp.identity

import com.taldavex.selfsdk.kmp.keypair.exchange.PublicKey as ExchangePublicKey
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey as SigningPublicKey

class Document(var ptr: Long? = null)  {
    init {
        // A null ptr means no handle was supplied, so initialize allocates a new one; a non-null
        // value is kept as given.
        if (ptr == null) {
            ptr = initialize()
        }
    }

    external fun validAtExchange(key: ExchangePublicKey, at: Long): Boolean

    external fun validAtSigning(key: SigningPublicKey, at: Long): Boolean

    external fun hasRolesAtExchange(key: ExchangePublicKey, roles: RoleSet, at: Long): Boolean

    external fun hasRolesAtSigning(key: SigningPublicKey, roles: RoleSet, at: Long): Boolean

    external fun signingKeys(): Array<SigningPublicKey>

    external fun signingKeysWithRoles(roles: RoleSet): Array<SigningPublicKey>

    external fun signingKeysWithRolesAt(roles: RoleSet, at: Long): Array<SigningPublicKey>

    external fun descriptionsAt(at: Long): Array<Description>

    external fun create(): OperationBuilder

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

        private external fun initialize(): Long

        // create a document from a pointer
        @Suppress("unused")
        @JvmStatic
        private fun fromPtr(ptr: Long): Document {
            return Document(ptr)
        }
    }
}
