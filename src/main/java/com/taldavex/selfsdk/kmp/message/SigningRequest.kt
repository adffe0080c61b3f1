/*
 * Read-only view of a native signing request: decode turns a Content into one, and the getters
 * return its payloads, whether liveness is required and its expiry.
 */
package com.taldavex.selfsdk.kmp.message

class SigningRequest(var ptr: Long) {
    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        external fun decode(content: Content): SigningRequest
    }

    external fun payloads(): Array<SigningPayload>

    external fun requiresLiveness(): Boolean

    external fun expires(): Long

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
