/*
 * Wraps a native address object whose handle is kept in ptr. The companion's external factories
 * build an Address from one or two public keys, or decode one from a DID string. Instance calls
 * query the native object, and finalize frees it when the wrapper is garbage-collected.
 */
package com.taldavex.selfsdk.kmp.credential

import com.taldavex.selfsdk.kmp.identity.Method
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

public class Address internal constructor(public var ptr: Long) {
    public companion object {
        /**
         * Runs on first use of the class, so the native libraries are loaded before any external
         * function is called.
         */
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        public external fun aure(address: PublicKey): Address

        public external fun aureWithKey(address: PublicKey, key: PublicKey): Address

        public external fun key(address: PublicKey): Address

        public external fun decode(did: String): Address
    }

    public external fun method(): Method

    public external fun address(): PublicKey

    public external fun signingKey(): PublicKey?

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }

    public external override fun toString(): String
}
