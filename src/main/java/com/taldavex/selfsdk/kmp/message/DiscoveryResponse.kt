/*
 * Read-only view of a native discovery response: decode turns a Content into one, and the getters
 * return the request id it answers, its status and an optional error message.
 */
package com.taldavex.selfsdk.kmp.message

class DiscoveryResponse(var ptr: Long) {
    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        external fun decode(content: Content): DiscoveryResponse
    }

    external fun responseTo(): ByteArray

    external fun status(): ResponseStatus

    external fun errorMessage(): String?

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
