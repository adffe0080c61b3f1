/*
 * One condition on a claim: a ComparisonOperator, a claim field and a claim value, built by create
 * and read back by the three getters.
 */
package com.taldavex.selfsdk.kmp.message

class CredentialPresentationDetailParameter internal constructor(
    var ptr: Long,
) {
    companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        /**
         * Lets callers outside the module make a parameter, since the constructor is internal; the
         * result goes to CredentialPresentationRequestBuilder.details.
         */
        external fun create(
            operator: ComparisonOperator,
            claimField: String,
            claimValue: String,
        ): CredentialPresentationDetailParameter
    }

    external fun operator(): ComparisonOperator

    external fun claimField(): String

    external fun claimValue(): String

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
