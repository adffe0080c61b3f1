/*
 * Wraps a native registry of issuer addresses and their authority per credential type. Instances
 * come only from the companion's native factories, and every query or change goes through the
 * handle in ptr. grantAuthority accepts a null revoked value, while revokeAuthority requires one.
 */
package com.taldavex.selfsdk.kmp.credential

public class TrustedIssuerRegistry internal constructor(public var ptr: Long) {
    public companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        public external fun production(): TrustedIssuerRegistry

        public external fun sandbox(): TrustedIssuerRegistry

        public external fun create(): TrustedIssuerRegistry

        public external fun defaultCredentialTypes(): Array<String>

        public external fun defaultIssuerEpoch(): Long
    }

    public external fun addIssuer(issuer: Address): Boolean

    public external fun removeIssuer(issuer: Address): Boolean

    public external fun grantAuthority(issuer: Address, credentialType: String, granted: Long, revoked: Long?)

    public external fun revokeAuthority(issuer: Address, credentialType: String, revoked: Long)

    /**
     * Answers for one point in time, the at value, and for one issuer and credential type.
     */
    public external fun authorityAt(issuer: Address, credentialType: String, at: Long): Boolean

    public external fun authorityFor(issuer: Address): Array<String>

    private external fun destroy()

    // Kotlin compatible destroy
    protected fun finalize() {
        this.destroy()
    }
}
