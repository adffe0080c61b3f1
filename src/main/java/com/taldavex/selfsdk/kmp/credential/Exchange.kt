/*
 * Read-only wrapper over a native exchange record. Every getter calls into the native library
 * through the handle in ptr, underLicense may return null, and finalize frees the native object on
 * garbage collection.
 */
package com.taldavex.selfsdk.kmp.credential

import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

public class Exchange internal constructor(public var ptr: Long) {
    public companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }
    }

    public external fun withAddress(): PublicKey

    public external fun credentialHash(): ByteArray

    public external fun underLicense(): License?

    public external fun sharedAt(): Long

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
