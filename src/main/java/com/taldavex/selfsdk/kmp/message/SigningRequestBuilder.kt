/*
 * Builds a signing request in native code. payload takes one SigningPayload per call,
 * requireLiveness takes no argument, and finish yields the Content that SigningRequest.decode
 * reads.
 */
package com.taldavex.selfsdk.kmp.message

class SigningRequestBuilder {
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

    var ptr: Long = initialize()

    external fun payload(payload: SigningPayload): SigningRequestBuilder

    external fun requireLiveness(): SigningRequestBuilder

    external fun finish(): Content

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
