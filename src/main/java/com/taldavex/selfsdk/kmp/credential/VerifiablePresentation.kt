/*
 * Wraps a native verifiable presentation that decodeBytes creates. Its getters, validate and
 * encodeBytes all call through the handle in ptr. credentials returns wrapped VerifiableCredential
 * objects, and finalize frees the native object on garbage collection.
 */
package com.taldavex.selfsdk.kmp.credential

public class VerifiablePresentation internal constructor(public var ptr: Long) {
    public companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        public external fun decodeBytes(verifiablePresentationBytes: ByteArray): VerifiablePresentation
    }

    public external fun presentationType(): Array<String>

    public external fun holder(): Address

    public external fun credentials(): Array<VerifiableCredential>

    public external fun validate()

    public external fun encodeBytes(): ByteArray

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
