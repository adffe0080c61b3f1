/*
 * Stand-in for the native library "self" (see README.md): addresses, verifiable credentials and
 * presentations signed with Ed25519 keys of the keychain, the account's credential stores and
 * exchange log, and trusted issuer registries.
 */
package libself

import com.taldavex.selfsdk.kmp.identity.Method
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.io.Serializable

/** A credential or presentation, the state of named values that its signature covers. */
class Signed(val body: Fields, var signature: ByteArray) : Typed, Serializable {
    @Suppress("UNCHECKED_CAST")
    override val types get() = (body["credentialType"] ?: body["presentationType"]) as List<String>
    val hash get() = Crypto.sha3(Crypto.encode(this))
    val signer get() = body["signer"] as Key
    val subject get() = (body["credentialSubject"] as Fields?)?.get("address")
    val issuer get() = (body["issuer"] as Fields?)?.get("address")

    @Suppress("UNCHECKED_CAST")
    val credentials get() = body["credentials"] as List<Signed>

    fun validate() {
        require(Crypto.verify(signer, Crypto.encode(body), signature)) { "the signature does not match" }
        val now = Crypto.now()
        val until = body["validUntil"] as Long? ?: 0L
        require(body["validFrom"] as Long? ?: 0L <= now && (until == 0L || now <= until)) { "not valid now" }
        body["credentials"]?.let { credentials.forEach(Signed::validate) }
    }
}

/** Which issuers hold authority for which credential types, from when until when. */
class Trust {
    class Grant(val type: String, val granted: Long, var revoked: Long?)

    val issuers = LinkedHashMap<Any?, MutableList<Grant>>()

    fun at(issuer: Any?, type: String, at: Long) =
        issuers[issuer].orEmpty().any { it.type == type && it.granted <= at && (it.revoked ?: Long.MAX_VALUE) > at }
}

object Credentials {
    private val defaultTypes = listOf("VerifiableCredential", "EmailCredential", "PhoneCredential", "PassportCredential", "LivenessCredential")
    private const val DEFAULT_EPOCH = 1704067200L

    private fun address(method: Method, key: Any?, signingKey: Any? = null) = Fields("method" to method, "address" to key, "signingKey" to signingKey)

    private fun Call.addressKey(i: Int) = arg<Fields>(i)["address"]

    private fun sign(a: AccountState, body: Fields) = Signed(body, Crypto.sign(a.privateKey(body["signer"] as Key), Crypto.encode(body)))

    private fun claims(json: String) = Json.parseToJsonElement(json).jsonObject

    @Suppress("UNCHECKED_CAST")
    private fun List<*>.ofTypes(types: Any?) = filter { (it as Signed).types.containsAll(types as List<String>) }

    fun register() = with(Dispatcher) {
        on("credential.Address\$Companion.aure") { address(Method.AURE, args[0]) }
        on("credential.Address\$Companion.aureWithKey") { address(Method.AURE, args[0], args[1]) }
        on("credential.Address\$Companion.key") { address(Method.KEY, args[0]) }
        on("credential.Address\$Companion.decode") {
            val did = Regex("did:(aure|key):([0-9a-f]{66})(?::([0-9a-f]{66}))?").matchEntire(arg(0))
                ?: throw IllegalArgumentException("not a did of this library")
            val (method, key, signingKey) = did.destructured
            address(Method.valueOf(method.uppercase()), Key.decode(Crypto.unhex(key), 0),
                signingKey.takeIf { it.isNotEmpty() }?.let { Key.decode(Crypto.unhex(it), 0) })
        }
        on("credential.Address.toString") {
            val a = me<Fields>()
            "did:${a["method"].toString().lowercase()}:${(a["address"] as Key).hex}" + ((a["signingKey"] as Key?)?.let { ":${it.hex}" } ?: "")
        }
        on("credential.CredentialBuilder\$Companion.initialize") { Handles.put(Fields("credentialSubjectClaims" to "{}")) }
        for (name in listOf("credentialType", "credentialSubject", "issuer", "validFrom", "validUntil")) {
            on("credential.CredentialBuilder.$name") { me<Fields>()[name] = args[0]; wrapper }
        }
        on("credential.CredentialBuilder.credentialSubjectClaimsJSON") {
            me<Fields>()["credentialSubjectClaims"] = claims(arg<ByteArray>(0).decodeToString()).toString()
            wrapper
        }
        on("credential.CredentialBuilder.credentialSubjectClaim") {
            val b = me<Fields>()
            b["credentialSubjectClaims"] = JsonObject(claims(b["credentialSubjectClaims"] as String) + (arg<String>(0) to JsonPrimitive(arg<String>(1)))).toString()
            wrapper
        }
        on("credential.CredentialBuilder.signWith") { me<Fields>().apply { put("signer", args[0]); put("created", args[1]) }; wrapper }
        on("credential.CredentialBuilder.finish") {
            val b = me<Fields>()
            for (name in listOf("credentialType", "credentialSubject", "issuer", "signer")) check(b[name] != null) { "the credential needs a $name" }
            Fields().apply { putAll(b) }
        }
        on("account.Account.credentialIssue") { sign(account(), arg(0)) }
        for (name in listOf("credentialType", "credentialSubject", "issuer", "validFrom", "validUntil", "created")) {
            on("credential.VerifiableCredential.$name") { me<Signed>().body[name] ?: 0L }
        }
        on("credential.VerifiableCredential.signer") { address(Method.KEY, me<Signed>().signer) }
        on("credential.VerifiableCredential.credentialSubjectClaimsJSON") { (me<Signed>().body["credentialSubjectClaims"] as String).toByteArray() }
        on("credential.VerifiableCredential.credentialSubjectClaim") {
            claims(me<Signed>().body["credentialSubjectClaims"] as String)[arg<String>(0)]?.let { (it as? JsonPrimitive)?.content ?: it.toString() }
        }
        for (kind in listOf("Credential", "Presentation")) {
            on("credential.Verifiable$kind.validate") { me<Signed>().validate() }
            on("credential.Verifiable$kind.encodeBytes") { Crypto.encode(me<Signed>()) }
            on("credential.Verifiable$kind\$Companion.decodeBytes") {
                Crypto.decode<Signed>(arg(0)).takeIf { it.body.containsKey(kind.lowercase() + "Type") } ?: throw IllegalArgumentException("not a $kind")
            }
        }
        on("credential.PresentationBuilder\$Companion.initialize") { Handles.put(Fields("credentials" to ArrayList<Any>())) }
        for (name in listOf("presentationType", "holder")) on("credential.PresentationBuilder.$name") { me<Fields>()[name] = args[0]; wrapper }
        on("credential.PresentationBuilder.credentialAdd") { me<Fields>().list("credentials") += args[0]; wrapper }
        on("credential.PresentationBuilder.finish") {
            val b = me<Fields>()
            for (name in listOf("presentationType", "holder")) check(b[name] != null) { "the presentation needs a $name" }
            Fields().apply { putAll(b); put("credentials", ArrayList(b.list("credentials"))) }
        }
        on("account.Account.presentationIssue") {
            val p = arg<Fields>(0)
            val holder = p["holder"] as Fields
            sign(account(), Fields().apply { putAll(p); put("signer", holder["signingKey"] ?: holder["address"]) })
        }
        on("account.Account.presentationSign") { arg<Signed>(0).signature = sign(account(), arg<Signed>(0).body).signature }
        for (name in listOf("presentationType", "holder", "credentials")) on("credential.VerifiablePresentation.$name") { me<Signed>().body[name] }
        on("account.Account.credentialStore") { account().run { store.credentials += arg<Signed>(0); save() } }
        on("account.Account.presentationStore") { account().run { store.presentations += arg<Signed>(0); save() } }
        on("account.Account.credentialLookup") { account().store.credentials }
        on("account.Account.credentialLookupByIssuer") { account().store.credentials.filter { it.issuer == args[0] } }
        on("account.Account.credentialLookupByBearer") { account().store.credentials.filter { it.subject == args[0] } }
        on("account.Account.credentialLookupByCredentialType") { account().store.credentials.ofTypes(args[0]) }
        on("account.Account.credentialLookupByCredentialHash") { account().store.credentials.filter { it.hash.contentEquals(arg(0)) } }
        on("account.Account.credentialExchangeTrack") {
            val vc = arg<Signed>(1)
            account().run {
                store.exchanges += Fields("withAddress" to args[0], "credentialHash" to vc.hash, "underLicense" to args[2],
                    "sharedAt" to Crypto.now(), "credential" to vc)
                save()
            }
        }
        fun Call.shared() = account().store.exchanges.filter { it["withAddress"] == args[0] }
        fun Call.sharedCredentials() = shared().map { it["credential"] }.distinctBy { (it as Signed).hash.toList() }
        on("account.Account.credentialExchangeLog") { account().store.exchanges }
        on("account.Account.credentialExchangeLogWithAddress") { shared() }
        on("account.Account.credentialExchangeLogCredential") {
            val hash = arg<Signed>(0).hash
            account().store.exchanges.filter { (it["credentialHash"] as ByteArray).contentEquals(hash) }
        }
        on("account.Account.credentialSharedWithAddress") { sharedCredentials() }
        on("account.Account.credentialSharedWithAddressByCredentialType") {
            sharedCredentials().ofTypes(args[1])
        }
        for (name in listOf("production", "sandbox", "create")) on("credential.TrustedIssuerRegistry\$Companion.$name") { Trust() }
        on("credential.TrustedIssuerRegistry\$Companion.defaultCredentialTypes") { defaultTypes }
        on("credential.TrustedIssuerRegistry\$Companion.defaultIssuerEpoch") { DEFAULT_EPOCH }
        on("credential.TrustedIssuerRegistry.addIssuer") { me<Trust>().issuers.putIfAbsent(addressKey(0), mutableListOf()) == null }
        on("credential.TrustedIssuerRegistry.removeIssuer") { me<Trust>().issuers.remove(addressKey(0)) != null }
        on("credential.TrustedIssuerRegistry.grantAuthority") {
            me<Trust>().issuers.getOrPut(addressKey(0)) { mutableListOf() } += Trust.Grant(arg(1), arg(2), arg(3))
        }
        on("credential.TrustedIssuerRegistry.revokeAuthority") {
            me<Trust>().issuers[addressKey(0)].orEmpty().filter { it.type == args[1] }
                .forEach { it.revoked = minOf(it.revoked ?: Long.MAX_VALUE, arg(2)) }
        }
        on("credential.TrustedIssuerRegistry.authorityAt") { me<Trust>().at(addressKey(0), arg(1), arg(2)) }
        on("credential.TrustedIssuerRegistry.authorityFor") {
            me<Trust>().issuers[addressKey(0)].orEmpty().map { it.type }.distinct().filter { me<Trust>().at(addressKey(0), it, Crypto.now()) }
        }
        on("account.Account.credentialGraphValidFor") {
            complete {
                val trust = arg<Trust>(1)
                listOf(arg<List<Signed>>(2).flatMap { it.credentials }.filter { vc ->
                    vc.subject == addressKey(0) && runCatching { vc.validate() }.isSuccess &&
                        vc.types.any { trust.at(vc.issuer, it, vc.body["created"] as Long) }
                })
            }
        }
    }
}
