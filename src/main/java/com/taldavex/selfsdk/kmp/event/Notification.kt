/*
 * Wraps a native object through the mutable ptr. Like Message it gives id and to and from
 * PublicKey, but it returns a ContentSummary instead of full Content and has no sequence or
 * timestamp.
 */
package com.taldavex.selfsdk.kmp.event

import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.ContentSummary

class Notification(
    var ptr: Long
) {

    external fun id(): ByteArray

    external fun toAddress(): PublicKey

    external fun fromAddress(): PublicKey

    external fun contentSummary(): ContentSummary

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }

    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }
    }
}
