/*
 * A key and value pair from a verification request; value is typed Any, so callers cast it to
 * whatever type they expect.
 */
package com.taldavex.selfsdk.kmp.message

class CredentialVerificationParameter internal constructor(
    var ptr: Long,
) {
    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }
    }

    external fun key(): String

    external fun value(): Any

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
