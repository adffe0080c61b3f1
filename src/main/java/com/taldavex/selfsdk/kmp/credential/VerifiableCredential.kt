/*
 * Wraps a native verifiable credential, which decodeBytes creates and encodeBytes turns back into
 * bytes. Getters read fields through the native handle, validate is a native check with no return
 * value, and finalize frees the native object.
 */
package com.taldavex.selfsdk.kmp.credential

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

public class VerifiableCredential internal constructor(public var ptr: Long) {
    public companion object {
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        public external fun decodeBytes(verifiableCredentialBytes: ByteArray): VerifiableCredential
    }

    public external fun credentialType(): Array<String>

    public external fun credentialSubject(): Address

    /**
     * Values come back as JsonElement, because JsonObject is a Map<String, JsonElement>; they are
     * not plain Kotlin types. Json throws if the bytes are not a valid JSON object.
     */
    public fun credentialSubjectClaims(): Map<String, Any> {
        val decoded = credentialSubjectClaimsJSON().decodeToString()
        return Json.decodeFromString(JsonObject.serializer(), decoded)
    }

    private external fun credentialSubjectClaimsJSON(): ByteArray

    public external fun credentialSubjectClaim(claimKey: String): String?

    public external fun issuer(): Address

    public external fun signer(): Address

    public external fun validFrom(): Long

    public external fun validUntil(): Long

    public external fun created(): Long

    public external fun validate()

    public external fun encodeBytes(): ByteArray

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
