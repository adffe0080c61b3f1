/*
 * Read-only wrapper over a native action summary held by the Long handle ptr. Each accessor is a
 * native call, and finalize releases the native side through destroy.
 */
package com.taldavex.selfsdk.kmp.identity

class ActionSummary(var ptr: Long) {

    external fun action(): Action

    external fun description(): Description?

    external fun roles(): RoleSet?

    external fun from(): Long?

    private external fun destroy()

    // Kotlin compatible destroy
    protected fun finalize() {
        this.destroy()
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
