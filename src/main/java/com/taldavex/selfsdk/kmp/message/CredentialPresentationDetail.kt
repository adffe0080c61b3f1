/*
 * Pairs a credential type, given as an array of strings, with the
 * CredentialPresentationDetailParameter conditions attached to it.
 */
package com.taldavex.selfsdk.kmp.message

class CredentialPresentationDetail internal constructor(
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

    external fun credentialType(): Array<String>

    external fun parameters(): Array<CredentialPresentationDetailParameter>

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
