/*
 * Reads a chat message decoded from a Content: its text, an optional id of a referenced message,
 * and the attached binary objects.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.asset.BinaryObject

class Chat internal constructor(var ptr: Long) {
    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        external fun decode(content: Content): Chat
    }

    external fun message(): String

    /**
     * Nullable, so callers must handle the case where no referenced id is returned.
     */
    external fun referencing(): ByteArray?

    external fun attachments(): Array<BinaryObject>

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
