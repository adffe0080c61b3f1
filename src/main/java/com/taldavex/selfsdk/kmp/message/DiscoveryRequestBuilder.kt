/*
 * Builds a discovery request in native code. initialize gives the handle, keyPackage and expires
 * set fields through calls that can be chained, and finish yields the Content that
 * DiscoveryRequest.decode reads.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.crypto.KeyPackage

class DiscoveryRequestBuilder {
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

    external fun keyPackage(keyPackage: KeyPackage): DiscoveryRequestBuilder

    external fun expires(expires: Long): DiscoveryRequestBuilder

    external fun finish(): Content

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
