/*
 * Fluent builder for identity operations. Each setter and each grant, modify, revoke, recover and
 * deactivate call is native and returns an OperationBuilder, so calls chain, and finish yields the
 * Operation. A null ptr at construction allocates a new native builder through initialize, and
 * finalize releases the native side via destroy.
 */
package com.taldavex.selfsdk.kmp.identity

import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.keypair.exchange.PublicKey as ExchangePublicKey

class OperationBuilder(var ptr: Long? = null)  {
    init {
        if (ptr == null) {
            ptr = initialize()
        }
    }

    external fun identifier(address: PublicKey): OperationBuilder

    external fun sequence(sequence: Long): OperationBuilder

    external fun timestamp(timestamp: Long): OperationBuilder

    external fun previousHash(previousHashBytes: ByteArray): OperationBuilder

    external fun grantEmbeddedSigning(address: PublicKey, roles: RoleSet): OperationBuilder

    external fun grantEmbeddedExchange(address: ExchangePublicKey, roles: RoleSet): OperationBuilder

    external fun grantReferenced(
        method: Method,
        controller: PublicKey,
        key: PublicKey,
        roles: RoleSet
    ): OperationBuilder

    external fun modifySigning(key: PublicKey, roles: RoleSet): OperationBuilder

    external fun modifyExchange(key: ExchangePublicKey, roles: RoleSet): OperationBuilder

    /**
     * Signing and exchange keys have separate grant, modify and revoke methods because they take
     * different PublicKey types; revoke, recover and deactivate take an effectiveFrom value.
     */
    external fun revokeSigning(key: PublicKey, effectiveFrom: Long): OperationBuilder

    external fun revokeExchange(key: ExchangePublicKey, effectiveFrom: Long): OperationBuilder

    external fun recover(effectiveFrom: Long): OperationBuilder

    external fun deactivate(effectiveFrom: Long): OperationBuilder

    external fun signWith(signer: PublicKey): OperationBuilder

    /**
     * Chains end here; the builder itself is still released only by its own finalize.
     */
    external fun finish(): Operation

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
    }
}
