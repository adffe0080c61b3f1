/*
 * Tests message content round trips: each builder's finish() output is decoded by the matching
 * type and its fields are read back. The types covered are chat, receipt, presentation and
 * verification requests and responses, discovery response, introduction, and signing request and
 * response. It checks summaries, defaults for fields that were never set, and that decoding as the
 * wrong type throws. Anonymous messages are checked for keeping their flags, id and content
 * through bytes, and for drawing distinct QR codes as text and SVG.
 */
package com.taldavex.selfsdk.kmp

import com.taldavex.selfsdk.kmp.event.AnonymousMessage
import com.taldavex.selfsdk.kmp.event.Flag
import com.taldavex.selfsdk.kmp.event.FlagSet
import com.taldavex.selfsdk.kmp.event.QrEncoding
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageTest {
    /**
     * A new instance per test gives each test a fresh array; one test changes it.
     */
    private val id = byteArrayOf(1, 2, 3)

    @Test
    fun chatDecodesWithItsSummaryAndAnotherTypeIsRefused() {
        val content = ChatBuilder().message("hello").reference(id).finish()
        assertEquals(ContentType.CHAT, content.contentType())
        val chat = Chat.decode(content)
        assertEquals("hello", chat.message())
        assertArrayEquals(id, chat.referencing())
        assertEquals(0, chat.attachments().size)
        val summary = content.summary()
        assertArrayEquals(content.id(), summary.id())
        // The summary holds one description per set field: the message first, then the reference.
        val (text, reference) = summary.descriptions().toList()
        assertEquals(ContentSummaryDescriptionType.CHAT_MESSAGE, text.descriptionType())
        assertEquals("hello", text.chatMessage())
        assertNull(text.chatReference())
        assertArrayEquals(id, reference.chatReference())
        // Chat content decoded as a receipt throws.
        assertThrows(IllegalArgumentException::class.java) { Receipt.decode(content) }
    }

    @Test
    fun receiptAddsAnIdPerCall() {
        // Each read call adds another id, so two reads and one delivered give two read ids and one
        // delivered id.
        val receipt = Receipt.decode(ReceiptBuilder().read(id).read(byteArrayOf(4)).delivered(id).finish())
        id[0] = 0x63
        receipt.read()[1][0] = 0x63
        // Neither changing id after finish nor changing an array returned by read() alters a later
        // read() result.
        assertEquals(listOf(listOf<Byte>(1, 2, 3), listOf<Byte>(4)), receipt.read().map { it.toList() })
        assertArrayEquals(byteArrayOf(1, 2, 3), receipt.delivered().single())
    }

    @Test
    fun presentationRequestAndResponse() {
        // The comparison value is passed as the string "17".
        val parameter = CredentialPresentationDetailParameter.create(ComparisonOperator.GREATER_THAN, "age", "17")
        val request = CredentialPresentationRequestBuilder().presentationType(arrayOf("Proof")).expires(99)
            .details(arrayOf("AgeCredential"), arrayOf(parameter)).finish()
        val decoded = CredentialPresentationRequest.decode(request)
        assertArrayEquals(arrayOf("Proof"), decoded.presentationType())
        assertEquals(99L, decoded.expires())
        // No proof was given, so the array is empty.
        assertEquals(0, decoded.proof().size)
        val detail = decoded.details().single()
        assertArrayEquals(arrayOf("AgeCredential"), detail.credentialType())
        assertEquals(ComparisonOperator.GREATER_THAN, detail.parameters().single().operator())
        assertEquals("age" to "17", detail.parameters().single().run { claimField() to claimValue() })
        // The summary's single description carries the presentation type.
        assertEquals(listOf("Proof"), request.summary().descriptions().single().presentation()?.toList())
        val response = CredentialPresentationResponse.decode(
            CredentialPresentationResponseBuilder().responseTo(request.id()).status(ResponseStatus.ACCEPTED).finish())
        assertArrayEquals(request.id(), response.responseTo())
        assertEquals(ResponseStatus.ACCEPTED, response.status())
        // With no error message and no presentations set, one reads as null and the other as an
        // empty array.
        assertNull(response.errorMessage())
        assertEquals(0, response.presentations().size)
    }

    @Test
    fun verificationRequestKeepsParameterTypesAndResponse() {
        // Each parameters call appends a key and value pair, and integrityCheck sets a flag with
        // no argument.
        val request = CredentialVerificationRequest.decode(CredentialVerificationRequestBuilder()
            .credentialType(arrayOf("EmailCredential")).parameters("age", 18).parameters("email", "a@b.c")
            .integrityCheck().expires(5).finish())
        assertArrayEquals(arrayOf("EmailCredential"), request.credentialType())
        // Values keep their types: 18 comes back as an Int and the email as a String.
        assertEquals(listOf("age" to 18, "email" to "a@b.c"), request.parameters().map { it.key() to it.value() })
        assertEquals(5L, request.expires())
        assertEquals(0, request.evidence().size)
        val response = CredentialVerificationResponse.decode(CredentialVerificationResponseBuilder().responseTo(id)
            .status(ResponseStatus.NOT_FOUND).finish())
        assertEquals(ResponseStatus.NOT_FOUND, response.status())
        assertEquals(0, response.credentials().size)
    }

    @Test
    fun discoveryResponseIntroductionAndSigningRequest() {
        val response = DiscoveryResponse.decode(DiscoveryResponseBuilder().responseTo(id).status(ResponseStatus.OK).finish())
        assertArrayEquals(id, response.responseTo())
        assertEquals(ResponseStatus.OK, response.status())
        val address = PublicKey.decodeHex("00" + "cd".repeat(32))
        val introduction = Introduction.decode(IntroductionBuilder().documentAddress(address).finish())
        assertEquals(address.encodeHex(), introduction.documentAddress().encodeHex())
        // Presentations that were never set read as null, while assets and tokens read as empty
        // arrays.
        assertNull(introduction.presentations())
        assertEquals(0, introduction.assets().size + introduction.tokens().size)
        val signing = SigningRequest.decode(SigningRequestBuilder().requireLiveness().finish())
        assertTrue(signing.requiresLiveness())
        // expires defaults to 0 when not set.
        assertEquals(0L, signing.expires())
        // Without requireLiveness the flag reads false.
        assertFalse(SigningRequest.decode(SigningRequestBuilder().finish()).requiresLiveness())
        val signed = SigningResponse.decode(SigningResponseBuilder().responseTo(id).status(ResponseStatus.FORBIDDEN).finish())
        assertEquals(ResponseStatus.FORBIDDEN, signed.status())
        assertNull(signed.presentations())
    }

    @Test
    fun anonymousMessageEncodesWithItsFlagsAndDrawsQrCodes() {
        val message = AnonymousMessage.fromContent(ChatBuilder().message("hi").finish())
        // fromContent starts with an empty flag set.
        assertEquals(0, message.flags().flags.size)
        message.setFlags(FlagSet(Flag.TARGET_SANDBOX))
        val decoded = AnonymousMessage.decodeBytes(message.encodeBytes())
        assertArrayEquals(message.id(), decoded.id())
        // The id, the flags and the content all survive encodeBytes and decodeBytes.
        assertEquals(listOf(Flag.TARGET_SANDBOX), decoded.flags().flags.toList())
        assertEquals("hi", Chat.decode(decoded.content()).message())
        // A single byte is not a valid encoding and throws.
        assertThrows(IllegalArgumentException::class.java) { AnonymousMessage.decodeBytes(byteArrayOf(1)) }
        val other = AnonymousMessage.fromContent(ChatBuilder().message("ho").finish())
        val unicode = String(message.encodeQR(QrEncoding.UNICODE))
        // The UNICODE drawing uses only spaces, half blocks, full blocks and newlines over more
        // than ten lines, and different content draws differently.
        assertTrue(unicode.lines().size > 10 && unicode.all { it in " ▀▄█\n" })
        assertNotEquals(unicode, String(other.encodeQR(QrEncoding.UNICODE)))
        val svg = String(message.encodeQR(QrEncoding.SVG))
        // The SVG encoding is a complete SVG document, from its opening tag to its closing one.
        assertTrue(svg.startsWith("<svg") && svg.endsWith("</svg>"))
        assertNotEquals(svg, String(other.encodeQR(QrEncoding.SVG)))
    }
}
