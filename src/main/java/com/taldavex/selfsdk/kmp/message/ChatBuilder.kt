/*
 * Assembles chat content through chained calls that each return a ChatBuilder; finish produces a
 * Content, the type that Chat.decode accepts.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.asset.BinaryObject

class ChatBuilder() {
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

    /**
     * Set during construction, after the companion's static init has loaded the libraries, so
     * every instance starts with a value from initialize.
     */
    var ptr = ChatBuilder.initialize()

    external fun message(message: String): ChatBuilder

    external fun reference(messageId: ByteArray): ChatBuilder

    external fun attach(attachment: BinaryObject): ChatBuilder

    external fun finish(): Content

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
