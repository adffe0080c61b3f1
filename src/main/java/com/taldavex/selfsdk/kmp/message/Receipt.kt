/*
 * Read-only view of a native receipt: decode turns a Content into one, and read and delivered each
 * return an array of byte arrays.
 */
package com.taldavex.selfsdk.kmp.message

class Receipt(var ptr: Long) {
    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        external fun decode(content: Content): Receipt
    }

    external fun read(): Array<ByteArray>

    external fun delivered(): Array<ByteArray>

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
