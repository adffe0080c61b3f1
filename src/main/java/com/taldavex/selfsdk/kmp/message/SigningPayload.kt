/*
 * Wraps a native signing payload handle; payloadType reports its kind, and the companion only
 * loads the libraries, with no decode or factory of its own.
 */
package com.taldavex.selfsdk.kmp.message

class SigningPayload(var ptr: Long) {
    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }
    }

    external fun payloadType(): SigningPayloadType

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
