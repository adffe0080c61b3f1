/*
 * Holds a handle to a native presentation that PresentationBuilder.finish returns, and frees that
 * native object from finalize when garbage-collected.
 */
package com.taldavex.selfsdk.kmp.credential

public class Presentation internal constructor(public var ptr: Long) {
    public companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }
    }


    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
