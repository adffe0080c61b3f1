/*
 * Collects credential fields in a native builder allocated when the builder is constructed, and
 * finish produces a Credential. Each setter is an external call that returns a CredentialBuilder,
 * so calls can be chained. A claims map is first converted to a kotlinx JsonObject, then encoded
 * as UTF-8 JSON bytes and passed to the native side in one call.
 */
package com.taldavex.selfsdk.kmp.credential

import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

public class CredentialBuilder {
    public companion object {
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
     * Native builder handle, set by initialize during construction and released by destroy in
     * finalize.
     */
    public var ptr: Long = initialize()

    public external fun credentialType(credentialType: Array<String>): CredentialBuilder

    public external fun credentialSubject(subject: Address): CredentialBuilder

    /**
     * Converts the map recursively, so mapOf("age" to 30, "tags" to listOf("a", true)) becomes
     * {"age":30,"tags":["a",true]}. A value of any unsupported type becomes null.
     */
    public fun credentialSubjectClaims(claims: Map<String, Any>): CredentialBuilder {
        val jsonObject = this.toJsonObject(claims)

        // Serializes the object to a JSON string, then to UTF-8 bytes for the native call.
        this.credentialSubjectClaimsJSON(
                Json.encodeToString(JsonObject.serializer(), jsonObject).encodeToByteArray()
        )
        return this
    }

    private external fun credentialSubjectClaimsJSON(claims: ByteArray): CredentialBuilder

    public external fun credentialSubjectClaim(claimKey: String, claimValue: String): CredentialBuilder

    public external fun issuer(issuer: Address): CredentialBuilder

    public external fun validFrom(timestamp: Long): CredentialBuilder

    public external fun validUntil(timestamp: Long): CredentialBuilder

    public external fun signWith(signer: PublicKey, issuedAt: Long): CredentialBuilder

    public external fun finish(): Credential

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }

    private fun toJsonArray(list: Array<*>): JsonArray
    {
        return JsonArray(list.map { toJsonElement(it) })
    }

    private fun toJsonArray(list: List<*>): JsonArray
    {
        return JsonArray(list.map { toJsonElement(it) })
    }

    // Entries whose key is not a String are skipped
    private fun toJsonObject(map: Map<*, *>): JsonObject
    {
        val jsonMap = mutableMapOf<String, JsonElement>()
        map.forEach { mapEntry ->
            if (mapEntry.key is String) {
                jsonMap[mapEntry.key as String] = toJsonElement(mapEntry.value)
            }
        }
        return JsonObject(jsonMap)
    }

    private fun toJsonElement(value: Any?): JsonElement
    {
        // Branch order decides how JSON values are handled: a JsonArray is a List and a JsonObject
        // is a Map, so both are rebuilt element by element. Only JsonPrimitive and JsonNull reach
        // the JsonElement branch, and a Kotlin null falls through to JsonNull.
        when (value) {
            is Number -> return JsonPrimitive(value)
            is Boolean -> return JsonPrimitive(value)
            is String -> return JsonPrimitive(value)
            is Array<*> -> return this.toJsonArray(value)
            is List<*> -> return this.toJsonArray(value)
            is Map<*, *> -> return this.toJsonObject(value)
            is JsonElement -> return value
            else  -> return JsonNull
        }
    }
}
