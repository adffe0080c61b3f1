/*
 * Read-only view of a native discovery request: decode turns a Content into one, and the getters
 * fetch its key package and expiry over JNI.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.crypto.KeyPackage

class DiscoveryRequest(var ptr: Long) {
    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        external fun decode(content: Content): DiscoveryRequest
    }

    external fun keyPackage(): KeyPackage

    external fun expires(): Long

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
