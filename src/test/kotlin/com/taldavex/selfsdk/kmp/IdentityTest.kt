/*
 * Tests identity documents: operations grant and revoke keys with roles and times, then the
 * account executes them and can resolve the resulting document. Operations must be signed by a key
 * with authority and chained by sequence and previous hash, or execution fails. An operation
 * signed by one account can be executed by another. Registration must obtain an attestation from
 * the integrity callback. The execute and resolve helpers turn callbacks into return values, so
 * they need the callback to run before the account call returns.
 */
package com.taldavex.selfsdk.kmp

import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.crypto.Hash
import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.identity.Action
import com.taldavex.selfsdk.kmp.identity.Document
import com.taldavex.selfsdk.kmp.identity.Embedded
import com.taldavex.selfsdk.kmp.identity.Method
import com.taldavex.selfsdk.kmp.identity.Operation
import com.taldavex.selfsdk.kmp.identity.OperationBuilder
import com.taldavex.selfsdk.kmp.identity.Reference
import com.taldavex.selfsdk.kmp.identity.Role
import com.taldavex.selfsdk.kmp.identity.RoleSet
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.platform.Attestation
import com.taldavex.selfsdk.kmp.time.Timestamp
import com.taldavex.selfsdk.kmp.token.Token
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class IdentityTest {
    private fun execute(account: Account, op: Operation): Boolean {
        var status: SelfStatus? = null
        // status!! throws NullPointerException if identityExecute did not call back before
        // returning.
        account.identityExecute(op) { status = it }
        return status!!.success()
    }

    private fun resolve(account: Account, address: PublicKey): Document {
        var document: Document? = null
        // The status is ignored; a null document makes the !! below throw.
        account.identityResolve(address) { _, d -> document = d }
        return document!!
    }

    /**
     * Keys are compared by hex encoding so that lists of them can be checked with assertEquals.
     */
    private fun hex(keys: Array<PublicKey>) = keys.map { it.encodeHex() }

    @Test
    fun documentKeysAndRolesFollowItsOperations() {
        val alice = Peer().account
        val (id, invocation, exchange) = Triple(alice.keychainSigningCreate(), alice.keychainSigningCreate(), alice.keychainExchangeCreate())
        val t = Timestamp.now()
        // The first operation is signed by the identifier key. It grants invocation two roles and
        // exchange the MESSAGING role, and references a key with the KEY method and no roles,
        // controlled by id.
        val first = Document().create().identifier(id).timestamp(t).signWith(id)
            .grantEmbeddedSigning(invocation, RoleSet(Role.INVOCATION, Role.AUTHENTICATION))
            .grantEmbeddedExchange(exchange, RoleSet(Role.MESSAGING)).grantReferenced(Method.KEY, id, PublicKey.decodeHex("00" + "22".repeat(32)), RoleSet()).finish()
        // Actions are listed in the order they were added.
        val (grant, _, referenced) = first.actions().toList()
        assertEquals(Action.GRANT, grant.action())
        assertEquals(invocation.encodeHex(), (grant.description() as Embedded).address().encodeHex())
        assertEquals(listOf(Role.INVOCATION, Role.AUTHENTICATION), grant.roles()!!.roles.toList())
        assertEquals(Method.KEY, (referenced.description() as Reference).method())
        assertTrue(execute(alice, first))
        // Building from the resolved document continues its chain. The revocation of invocation
        // takes effect at t+100 and is signed by the revoked key itself.
        val revoke = resolve(alice, id).create().revokeSigning(invocation, t + 100).signWith(invocation).finish()
        // The first operation has sequence 0, so this one gets 1.
        assertEquals(1L, revoke.sequence())
        assertEquals(t + 100, revoke.actions().single().from())
        assertTrue(execute(alice, revoke))
        val document = resolve(alice, id)
        // invocation is invalid before the document's timestamp, valid at t+50, and revoked by
        // t+150.
        assertEquals(listOf(false, true, false), listOf(t - 1, t + 50, t + 150).map { document.validAtSigning(invocation, it) })
        assertTrue(document.hasRolesAtSigning(invocation, RoleSet(Role.INVOCATION), t + 50))
        assertFalse(document.hasRolesAtSigning(invocation, RoleSet(Role.DELEGATION), t + 50))
        // Revoking the signing key leaves the exchange key and its role in place.
        assertTrue(document.hasRolesAtExchange(exchange, RoleSet(Role.MESSAGING), t + 150))
        assertEquals(hex(arrayOf(invocation)), hex(document.signingKeysWithRolesAt(RoleSet(Role.INVOCATION), t + 50)))
        assertEquals(0, document.signingKeysWithRolesAt(RoleSet(Role.INVOCATION), t + 150).size)
        // After the revocation two descriptions remain: the exchange key and the referenced key.
        assertEquals(2, document.descriptionsAt(t + 150).size)
        assertEquals(hex(arrayOf(id)), hex(alice.identityList()))
        // invocation is the only key associated with id that carries AUTHENTICATION.
        assertEquals(hex(arrayOf(invocation)), hex(alice.keychainSigningAssociatedWith(id, RoleSet(Role.AUTHENTICATION))))
        assertEquals(hex(arrayOf(invocation)), hex(alice.keychainSigningAssociatedTo(id)))
        // Decoding needs the identifier; the same bytes under another identifier throw.
        val decoded = Operation.decodeBytes(id, revoke.encodeBytes())
        assertArrayEquals(revoke.hash(), decoded.hash())
        assertTrue(decoded.signedBy(invocation))
        assertThrows(IllegalArgumentException::class.java) { Operation.decodeBytes(invocation, revoke.encodeBytes()) }
    }

    @Test
    fun operationsOutOfOrderOrWithoutAuthorityAreRefused() {
        val alice = Peer().account
        val (id, other) = alice.keychainSigningCreate() to alice.keychainSigningCreate()
        // Builds an operation that grants other INVOCATION. The previous hash and the signer are
        // set only when given.
        fun op(sequence: Long, signer: PublicKey?, previous: ByteArray? = null) = OperationBuilder().identifier(id).sequence(sequence)
            .grantEmbeddedSigning(other, RoleSet(Role.INVOCATION)).apply { previous?.let { previousHash(it) } }
            .apply { signer?.let { signWith(it) } }.finish()
        // Sequence 1 is refused when the document has no sequence 0 yet.
        assertFalse(execute(alice, op(1, id)))
        assertFalse(execute(alice, op(0, null)))
        // other holds no grant yet, so it cannot sign the first operation.
        assertFalse(execute(alice, op(0, other)))
        val unknown = mutableListOf<Boolean>()
        // The list records one callback, showing a failed status and a null document for an
        // unknown identity.
        alice.identityResolve(id) { s, d -> unknown += s.success() || d != null }
        assertEquals(listOf(false), unknown)
        // None of the refused operations left an identity behind.
        assertEquals(0, alice.identityList().size)
        val first = op(0, id)
        assertTrue(execute(alice, first))
        // Sequence 1 is refused when its previous hash does not match the first operation's hash.
        assertFalse(execute(alice, op(1, other, ByteArray(32))))
        // A key that the document never granted is refused even with the right previous hash.
        assertFalse(execute(alice, op(1, alice.keychainSigningCreate(), first.hash())))
        // other, granted by the first operation, may sign the next operation in the chain.
        assertTrue(execute(alice, op(1, other, first.hash())))
    }

    @Test
    fun operationSignedByOneAccountIsExecutedByAnother() {
        val (alice, bob) = Peer().account to Peer().account
        val id = alice.keychainSigningCreate()
        val op = Document().create().identifier(id).grantEmbeddedSigning(id, RoleSet(Role.INVOCATION)).signWith(id).finish()
        // signWith on the builder leaves the operation unsigned; the signature is added only when
        // identitySign runs.
        assertFalse(op.signedBy(id))
        alice.identitySign(op)
        assertTrue(op.signedBy(id))
        // bob, who does not hold the key, can execute alice's signed operation.
        assertTrue(execute(bob, op))
        assertTrue(resolve(bob, id).validAtSigning(id, Timestamp.now()))
        var failed: SelfStatus? = null
        // Resolving a key with no document gives a failed status and a null document.
        bob.identityResolve(bob.keychainSigningCreate()) { s, d -> failed = s; assertNull(d) }
        assertFalse(failed!!.success())
    }

    @Test
    fun registrationAsksForAnAttestation() {
        var asked: ByteArray? = null
        val app = PublicKey.decodeHex("00" + "11".repeat(32))
        // The integrity callback records the request hash it is given and answers with an
        // attestation built for a fixed app key.
        val attested = Peer(integrity = { asked = it.requestHash(); Attestation.playIntegrity(app, byteArrayOf(1)) }).account
        val address = attested.keychainSigningCreate()
        var token: Token? = null
        attested.register(address) { s, t -> assertTrue(s.success()); token = t }
        assertNotNull(token)
        // The attestation request carries the SHA3 hash of the registered address's bytes.
        assertArrayEquals(Hash.sha3(address.encodeBytes()), asked)
        val outcomes = mutableListOf<Boolean>()
        // Registering with a null address also succeeds and returns a token.
        attested.register(null) { s, t -> outcomes += s.success() && t != null }
        // An integrity callback that returns null makes registration fail with no token, giving
        // outcomes true then false.
        Peer(integrity = { null }).account.register(null) { s, t -> outcomes += s.success() || t != null }
        assertEquals(listOf(true, false), outcomes)
    }
}
