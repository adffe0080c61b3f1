/*
 * Wraps a native credential verification response for reading: decode builds one from a Content,
 * and each getter asks the native library for one field of it.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.credential.VerifiableCredential

class CredentialVerificationResponse(var ptr: Long) {
    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        external fun decode(content: Content): CredentialVerificationResponse
    }

    external fun responseTo(): ByteArray

    external fun status(): ResponseStatus

    /**
     * Declared nullable, so callers must handle a missing message.
     */
    external fun errorMessage(): String?

    external fun credentials():  Array<VerifiableCredential>

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
