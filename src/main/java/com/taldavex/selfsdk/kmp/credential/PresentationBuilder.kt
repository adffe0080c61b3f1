/*
 * Builds a presentation in a native builder allocated at construction. The type, holder and
 * credentials are set through chained external calls, and finish returns a Presentation.
 */
package com.taldavex.selfsdk.kmp.credential

public class PresentationBuilder {
    public companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }
        /**
         * Called from the field initializer of ptr, so each builder gets its own native object.
         */
        private external fun initialize(): Long
    }

    // Native handle, read by the native side
    private var ptr: Long = initialize()

    public external fun presentationType(presentationType: Array<String>): PresentationBuilder

    public external fun holder(holder: Address): PresentationBuilder

    public external fun credentialAdd(verifiableCredential: VerifiableCredential): PresentationBuilder

    public external fun finish(): Presentation

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
