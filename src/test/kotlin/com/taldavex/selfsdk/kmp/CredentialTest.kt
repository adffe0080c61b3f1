/*
 * Tests verifiable credentials and presentations: issuing with nested claims, validating, and
 * round-tripping through bytes. It checks that tampered, expired or wrongly signed credentials are
 * refused, and that stored credentials can be looked up and their sharing logged. It also covers
 * filtering presentations through a trusted issuer registry, and address parsing together with
 * time-bounded issuer authority. One account, alice, owns both signing keys: issuer and bob. The
 * credential() helper builds every credential from these keys and a single fixed time, now.
 */
package com.taldavex.selfsdk.kmp

import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.credential.Address
import com.taldavex.selfsdk.kmp.credential.CredentialBuilder
import com.taldavex.selfsdk.kmp.credential.PresentationBuilder
import com.taldavex.selfsdk.kmp.credential.TrustedIssuerRegistry
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import com.taldavex.selfsdk.kmp.crypto.Hash
import com.taldavex.selfsdk.kmp.identity.Method
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.time.Timestamp
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CredentialTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own account, keys and
     * time.
     */
    private val alice: Account = Peer().account
    private val issuer = alice.keychainSigningCreate()
    private val bob = alice.keychainSigningCreate()
    private val now = Timestamp.now()

    /**
     * Defaults give an EmailCredential signed by issuer with validUntil 0, which passes validation
     * below. Claims mix a string, a nested map holding a list, and a single email claim.
     */
    private fun credential(type: String = "EmailCredential", signer: PublicKey = issuer, until: Long = 0) = alice.credentialIssue(
        CredentialBuilder().credentialType(arrayOf("VerifiableCredential", type)).credentialSubject(Address.key(bob))
            .credentialSubjectClaims(mapOf("name" to "Alice", "home" to mapOf("city" to "Paris", "floors" to listOf(1, 2))))
            .credentialSubjectClaim("email", "a@b.c").issuer(Address.aure(signer)).validUntil(until).signWith(signer, now).finish())

    @Test
    fun credentialWithNestedClaimsIsReadBackValidatedAndDecoded() {
        val vc = credential()
        assertEquals(listOf("VerifiableCredential", "EmailCredential"), vc.credentialType().toList())
        assertEquals(bob.encodeHex(), vc.credentialSubject().address().encodeHex())
        // Nested claim values come back in JSON form, so the string prints with quotes that trim
        // removes.
        assertEquals("Paris", (vc.credentialSubjectClaims()["home"] as Map<*, *>)["city"].toString().trim('"'))
        // List elements come back as JsonPrimitive; index 1 holds 2.
        assertEquals(JsonPrimitive(2), (vc.credentialSubjectClaims()["home"] as Map<*, *>).let { it["floors"] as List<*> }[1])
        assertEquals("a@b.c", vc.credentialSubjectClaim("email"))
        // A claim that was never set reads as null.
        assertNull(vc.credentialSubjectClaim("phone"))
        assertEquals(now, vc.created())
        // The signer is the issuer key in did:key form, even though the issuer field uses the aure
        // method.
        assertEquals("did:key:${issuer.encodeHex()}", vc.signer().toString())
        assertEquals(Method.AURE, vc.issuer().method())
        vc.validate()
        val decoded = VerifiableCredential.decodeBytes(vc.encodeBytes())
        decoded.validate()
        // Decoding and re-encoding gives back identical bytes.
        assertArrayEquals(vc.encodeBytes(), decoded.encodeBytes())
    }

    @Test
    fun changedExpiredOrUnsignableCredentialsFail() {
        // ISO_8859_1 maps each byte to one char and back, so only the changed letter's byte
        // differs. That one byte is enough to make validate throw.
        val bytes = String(credential().encodeBytes(), Charsets.ISO_8859_1).replace("Paris", "Parix").toByteArray(Charsets.ISO_8859_1)
        assertThrows(IllegalArgumentException::class.java) { VerifiableCredential.decodeBytes(bytes).validate() }
        // validUntil set to now minus 10 seconds makes validate throw as expired.
        assertThrows(IllegalArgumentException::class.java) { credential(until = now - 10).validate() }
        // This key is decoded from hex rather than created in alice's keychain, so issuing throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { credential(signer = PublicKey.decodeHex("00" + "33".repeat(32))) }
        // A builder given only a type throws at finish.
        assertThrows(IllegalStateException::class.java) { CredentialBuilder().credentialType(arrayOf("X")).finish() }
    }

    @Test
    fun storedCredentialsAreFoundAndExchangesLogged() {
        val (email, phone) = credential() to credential("PhoneCredential")
        alice.credentialStore(email)
        alice.credentialStore(phone)
        // Maps each credential to the last entry of its type list.
        val types = { a: Array<VerifiableCredential> -> a.map { it.credentialType().last() } }
        // Lookup is expected to return the credentials in the order they were stored.
        assertEquals(listOf("EmailCredential", "PhoneCredential"), types(alice.credentialLookup()))
        // Both credentials come from issuer and none from bob, so the counts are 2 and 0.
        assertEquals(listOf(2, 0), listOf(issuer, bob).map { alice.credentialLookupByIssuer(it).size })
        // bob is the subject of both, so the bearer lookup finds both.
        assertEquals(2, alice.credentialLookupByBearer(bob).size)
        assertEquals(listOf("PhoneCredential"), types(alice.credentialLookupByCredentialType(arrayOf("VerifiableCredential", "PhoneCredential"))))
        // The SHA3 hash of a credential's encoded bytes identifies it in lookups and in the
        // exchange log.
        val hash = Hash.sha3(phone.encodeBytes())
        assertEquals(listOf("PhoneCredential"), types(alice.credentialLookupByCredentialHash(hash)))
        alice.credentialExchangeTrack(issuer, phone, null)
        val exchange = alice.credentialExchangeLog().single()
        assertEquals(issuer.encodeHex(), exchange.withAddress().encodeHex())
        assertArrayEquals(hash, exchange.credentialHash())
        // No license was passed to credentialExchangeTrack, so none is recorded.
        assertNull(exchange.underLicense())
        // sharedAt is taken at tracking time, within a second of now.
        assertTrue(Math.abs(exchange.sharedAt() - now) <= 1)
        assertEquals(listOf(1, 0), listOf(issuer, bob).map { alice.credentialExchangeLogWithAddress(it).size })
        assertEquals(listOf(1, 0), listOf(phone, email).map { alice.credentialExchangeLogCredential(it).size })
        assertEquals(listOf("PhoneCredential"), types(alice.credentialSharedWithAddress(issuer)))
        // Only the phone credential was shared with issuer, so asking for the email type finds
        // nothing.
        assertEquals(0, alice.credentialSharedWithAddressByCredentialType(issuer, arrayOf("EmailCredential")).size)
    }

    @Test
    fun presentationsAreSignedValidatedAndFilteredByTrustedIssuers() {
        // A credential signed by this key lies outside the registry's authority further down.
        val stranger = alice.keychainSigningCreate()
        val presentation = alice.presentationIssue(PresentationBuilder().presentationType(arrayOf("VerifiablePresentation"))
            .holder(Address.aure(bob)).credentialAdd(credential()).credentialAdd(credential(signer = stranger)).finish())
        presentation.validate()
        alice.presentationStore(presentation)
        assertEquals(2, presentation.credentials().size)
        assertEquals(bob.encodeHex(), presentation.holder().address().encodeHex())
        // Changing one letter of the type breaks validation of the decoded presentation.
        // presentationSign then signs it again and it validates.
        val changed = String(presentation.encodeBytes(), Charsets.ISO_8859_1).replace("VerifiablePresentation", "VerifiablePresentatioX")
        val decoded = VerifiablePresentation.decodeBytes(changed.toByteArray(Charsets.ISO_8859_1))
        assertThrows(IllegalArgumentException::class.java) { decoded.validate() }
        alice.presentationSign(decoded)
        decoded.validate()
        val registry = TrustedIssuerRegistry.create()
        // issuer may issue EmailCredential from five seconds before now, with null as the end.
        registry.grantAuthority(Address.aure(issuer), "EmailCredential", now - 5, null)
        var issuers: List<String>? = null
        // Of the two credentials in the presentation, only the one from the authorised issuer
        // survives. issuers is set inside the callback, so it must run before the assertion.
        alice.credentialGraphValidFor(Address.key(bob), registry, arrayOf(presentation)) { status, credentials ->
            assertTrue(status.success())
            issuers = credentials!!.map { it.issuer().address().encodeHex() }
        }
        assertEquals(listOf(issuer.encodeHex()), issuers)
    }

    @Test
    fun addressesAndIssuerAuthority() {
        val address = Address.aureWithKey(issuer, bob)
        // aureWithKey writes the issuer key, then the second key, after did:aure.
        assertEquals("did:aure:${issuer.encodeHex()}:${bob.encodeHex()}", address.toString())
        assertEquals(bob.encodeHex(), Address.decode(address.toString()).signingKey()!!.encodeHex())
        assertEquals(Method.KEY, Address.decode(Address.key(bob).toString()).method())
        // An unsupported method, a too-short aure key, and a key address with an extra segment
        // each throw.
        for (bad in listOf("did:web:example.com", "did:aure:00", "did:key:${issuer.encodeHex()}:zz")) {
            assertThrows(IllegalArgumentException::class.java) { Address.decode(bad) }
        }
        val registry = TrustedIssuerRegistry.create()
        assertTrue(registry.addIssuer(address))
        // An aure address for the same issuer key without the second key counts as already added.
        assertFalse(registry.addIssuer(Address.aure(issuer)))
        registry.grantAuthority(address, "EmailCredential", now - 100, null)
        registry.revokeAuthority(address, "EmailCredential", now + 100)
        // Authority granted at now-100 and revoked at now+100 is false at now-101 and true at now.
        // It is false again at now+100, so the revocation moment itself is excluded.
        assertEquals(listOf(false, true, false), listOf(now - 101, now, now + 100).map { registry.authorityAt(address, "EmailCredential", it) })
        assertEquals(listOf("EmailCredential"), registry.authorityFor(address).toList())
        assertTrue(registry.removeIssuer(address))
        // Removing works once; a second removal reports false.
        assertFalse(registry.removeIssuer(address))
        // The production registry grants this test address nothing.
        assertEquals(0, TrustedIssuerRegistry.production().authorityFor(address).size)
        assertTrue(TrustedIssuerRegistry.defaultCredentialTypes().isNotEmpty() && TrustedIssuerRegistry.defaultIssuerEpoch() > 0)
    }
}
