/*
 * Builds a discovery response in native code from the id of the request it answers and a status,
 * using chained setters; finish yields the Content that DiscoveryResponse.decode reads.
 */
package com.taldavex.selfsdk.kmp.message

class DiscoveryResponseBuilder {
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

    external fun responseTo(requestId: ByteArray): DiscoveryResponseBuilder

    external fun status(status: ResponseStatus): DiscoveryResponseBuilder

    external fun finish(): Content

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
