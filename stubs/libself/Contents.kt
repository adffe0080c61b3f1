/*
 * Stand-in for the native library "self" (see README.md): message contents. Each builder keeps
 * what its setters are given as named values; finish() makes a Content of them with a new id,
 * and each decoded class reads them back by the names of its getters.
 */
package libself

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.taldavex.selfsdk.kmp.event.QrEncoding
import com.taldavex.selfsdk.kmp.message.ContentSummaryDescriptionType
import com.taldavex.selfsdk.kmp.message.ContentSummaryDescriptionType.ASSET
import com.taldavex.selfsdk.kmp.message.ContentSummaryDescriptionType.CHAT_ATTACHMENT
import com.taldavex.selfsdk.kmp.message.ContentSummaryDescriptionType.CHAT_MESSAGE
import com.taldavex.selfsdk.kmp.message.ContentSummaryDescriptionType.CHAT_REFERENCE
import com.taldavex.selfsdk.kmp.message.ContentSummaryDescriptionType.CREDENTIAL
import com.taldavex.selfsdk.kmp.message.ContentSummaryDescriptionType.PRESENTATION
import com.taldavex.selfsdk.kmp.message.ContentSummaryDescriptionType.SIGNATURE
import com.taldavex.selfsdk.kmp.message.ContentType
import com.taldavex.selfsdk.kmp.message.SigningPayloadType

/** A credential or a presentation state, which a summary describes by its types. */
interface Typed {
    val types: List<String>
}

object Contents {
    // Each builder's setters: "name" keeps the value for the getter of the same name, "name=getter"
    // for another getter, and "+" adds one value per call.
    private val builders = mapOf(
        "Chat" to "message reference=referencing attach+=attachments",
        "Receipt" to "read+ delivered+",
        "Credential" to "presentation+=presentations credential+=credentials asset+=assets",
        "CredentialPresentationRequest" to "presentationType details+ expires proof+",
        "CredentialPresentationResponse" to "responseTo status presentation+=presentations",
        "CredentialVerificationRequest" to "credentialType proof+ evidence+ parameters+ integrityCheck expires",
        "CredentialVerificationResponse" to "responseTo status credential+=credentials",
        "DiscoveryRequest" to "keyPackage expires",
        "DiscoveryResponse" to "responseTo status",
        "Introduction" to "documentAddress presentation+=presentations asset+=assets token+=tokens",
        "SigningRequest" to "payload+=payloads requireLiveness=requiresLiveness",
        "SigningResponse" to "responseTo status payload+=payloads presentation+=presentations asset+=assets",
    )

    // The names of the values of a setter with several arguments, as its decoded class reads them.
    private val parts = mapOf(
        "details" to listOf("credentialType", "parameters"),
        "evidence" to listOf("evidenceType", "binaryObject"),
        "parameters" to listOf("key", "value"),
    )

    private val accessors = listOf("chatMessage", "chatReference", "chatAttachment", "credential", "presentation", "asset", "signature")

    private fun Fields.items(name: String) = (this[name] as List<*>?).orEmpty()

    private fun summary(c: Fields): Fields {
        val d = ArrayList<Fields>()
        fun add(type: ContentSummaryDescriptionType, getter: String, v: Any?) {
            if (v != null) d += Fields("descriptionType" to type, *accessors.map { it to null }.toTypedArray()).apply { put(getter, v) }
        }
        add(CHAT_MESSAGE, "chatMessage", c["message"])
        add(CHAT_REFERENCE, "chatReference", c["referencing"])
        c.items("attachments").forEach { add(CHAT_ATTACHMENT, "chatAttachment", it) }
        c.items("credentials").forEach { add(CREDENTIAL, "credential", (it as Typed).types) }
        c.items("presentations").forEach { add(PRESENTATION, "presentation", (it as Typed).types) }
        c.items("assets").forEach { add(ASSET, "asset", it) }
        if (c["contentType"] == ContentType.CREDENTIAL_PRESENTATION_REQUEST) add(PRESENTATION, "presentation", c["presentationType"])
        if (c["contentType"] == ContentType.CREDENTIAL_VERIFICATION_REQUEST) add(CREDENTIAL, "credential", c["credentialType"])
        c.items("payloads").forEach { add(SIGNATURE, "signature", (it as Fields)["payloadType"]) }
        return Fields("id" to c["id"], "contentType" to c["contentType"], "descriptions" to d)
    }

    /** A QR code of the bytes: lines of block characters, or an SVG document, in UTF-8. */
    private fun qr(bytes: ByteArray, encoding: QrEncoding): ByteArray {
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "ISO-8859-1", EncodeHintType.MARGIN to 2)
        val m = QRCodeWriter().encode(String(bytes, Charsets.ISO_8859_1), BarcodeFormat.QR_CODE, 0, 0, hints)
        val text = if (encoding == QrEncoding.UNICODE) {
            (0 until m.height step 2).joinToString("\n") { y ->
                (0 until m.width).joinToString("") { x ->
                    val below = y + 1 < m.height && m[x, y + 1]
                    if (m[x, y]) (if (below) "█" else "▀") else (if (below) "▄" else " ")
                }
            }
        } else {
            val path = (0 until m.height).flatMap { y -> (0 until m.width).filter { m[it, y] }.map { "M$it ${y}h1v1h-1z" } }
            "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 ${m.width} ${m.height}\">" +
                "<rect width=\"100%\" height=\"100%\" fill=\"#fff\"/><path fill=\"#000\" d=\"${path.joinToString("")}\"/></svg>"
        }
        return text.toByteArray(Charsets.UTF_8)
    }

    fun register() = with(Dispatcher) {
        for ((name, setters) in builders) {
            val type = ContentType.valueOf(name.replace(Regex("(?<=.)([A-Z])"), "_$1").uppercase())
            on("message.${name}Builder\$Companion.initialize") { Handles.put(Fields()) }
            for (setter in setters.split(" ")) {
                val method = setter.substringBefore('=').removeSuffix("+")
                val getter = setter.substringAfter('=').removeSuffix("+")
                on("message.${name}Builder.$method") {
                    val v = when (args.size) {
                        0 -> true
                        1 -> args[0]
                        else -> Fields(*parts.getValue(method).zip(args).toTypedArray())
                    }
                    if ('+' in setter) me<Fields>().list(getter) += v else me<Fields>()[getter] = v
                    wrapper
                }
            }
            on("message.${name}Builder.finish") {
                Fields("id" to Crypto.random(16), "contentType" to type).apply {
                    me<Fields>().forEach { (k, v) -> put(k, if (v is List<*>) ArrayList(v) else v) }
                }
            }
            on("message.$name\$Companion.decode") {
                arg<Fields?>(0)?.takeIf { it["contentType"] == type } ?: throw IllegalArgumentException("not a $type content")
            }
        }
        on("message.SigningResponseBuilder.payload") {
            me<Fields>().list("payloads") += args[0]
            me<Fields>().list("signers") += args[1]
            wrapper
        }
        for (name in listOf("Introduction", "SigningResponse")) on("message.$name.presentations") { me<Fields>()["presentations"] }
        on("message.Content.summary") { summary(me()) }
        on("message.CredentialPresentationDetailParameter\$Companion.create") {
            Fields("operator" to args[0], "claimField" to args[1], "claimValue" to args[2])
        }
        on("message.SigningIdentityDocumentOperation\$Companion.create") {
            Fields("payloadType" to SigningPayloadType.IDENTITY_DOCUMENT_OPERATION, "documentAddress" to args[0], "operation" to args[1])
        }
        on("message.SigningIdentityDocumentOperation\$Companion.decode") {
            arg<Fields?>(0)?.takeIf { it["payloadType"] == SigningPayloadType.IDENTITY_DOCUMENT_OPERATION }
                ?: throw IllegalArgumentException("not an identity document operation")
        }
        on("event.AnonymousMessage\$Companion.fromContent") { Fields("content" to args[0], "flags" to ArrayList<Any>()) }
        on("event.AnonymousMessage\$Companion.decodeBytes") {
            Crypto.decode<Fields>(arg(0)).takeIf { it["content"] is Fields } ?: throw IllegalArgumentException("not an anonymous message")
        }
        on("event.AnonymousMessage.id") { (me<Fields>()["content"] as Fields)["id"] }
        on("event.AnonymousMessage.encodeBytes") { Crypto.encode(me<Fields>()) }
        on("event.AnonymousMessage.setFlags") { me<Fields>()["flags"] = ArrayList(arg<List<*>>(0)) }
        on("event.AnonymousMessage.encodeQR") { qr(Crypto.encode(me<Fields>()), arg(0)) }
    }
}
