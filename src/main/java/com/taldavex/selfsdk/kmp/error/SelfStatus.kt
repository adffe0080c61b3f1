package com.taldavex.selfsdk.kmp.error

/**
 * The outcome of a native call: code 0 is success, any other code names the failure.
 */
class SelfStatus(private val code: Int) {
    fun code(): Int = code

    /**
     * Any nonzero code, negative ones included, counts as failure.
     */
    fun success(): Boolean = code == 0
}
