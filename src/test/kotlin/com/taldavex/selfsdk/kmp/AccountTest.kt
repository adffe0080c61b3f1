/*
 * Tests the account's storage, connections and messaging through Peer, which wraps an account and
 * exposes its status, its event queue, inbox(), next<T>() and connect(). Storage is checked by
 * reopening a directory with the right key and with a wrong one. The messaging tests connect two
 * peers and then check the events each side receives: messages with addresses and sequence
 * numbers, references for sent content, key packages, proposals and delivery failures. Every test
 * starts from new peers.
 */
package com.taldavex.selfsdk.kmp

import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.event.KeyPackage
import com.taldavex.selfsdk.kmp.event.Message
import com.taldavex.selfsdk.kmp.event.Proposal
import com.taldavex.selfsdk.kmp.event.Reference
import com.taldavex.selfsdk.kmp.message.Chat
import com.taldavex.selfsdk.kmp.message.ChatBuilder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files

class AccountTest {
    @Test
    fun storageKeepsTheAccountUnderItsKey() {
        // A 16-byte key leaves Peer's status failed instead of throwing.
        assertFalse(Peer(key = ByteArray(16)).status.success())
        val dir = Files.createTempDirectory("account").toString()
        // Storage goes in a new temp directory under a 32-byte key of sevens, so the same account
        // can be reopened later.
        val first = Peer(dir, ByteArray(32) { 7 })
        assertTrue(first.status.success())
        // The first event, taken raw from the queue, is expected to be the string "connected".
        assertEquals("connected", first.events.take())
        val inbox = first.inbox()
        first.account.destroyAccount()
        // destroyAccount reports completion as a SelfStatus event rather than by a return value.
        assertTrue(first.next<SelfStatus>().success())
        // The same directory under a different key fails to open.
        assertFalse(Peer(dir, ByteArray(32) { 8 }).status.success())
        var closed: SelfStatus? = null
        // Reopened with the original key, the account still knows the inbox, so closing it
        // succeeds. closed!! needs the callback to run before inboxClose returns.
        Peer(dir, ByteArray(32) { 7 }).account.inboxClose(inbox) { closed = it }
        assertTrue(closed!!.success())
    }

    @Test
    fun connectedOutOfBandTheyExchangeMessages() {
        val (alice, bob) = Peer() to Peer()
        val bobInbox = bob.inbox()
        val group = alice.connect(bob, bobInbox)
        // groupMemberAs gives alice's own address inside the group, and bob's groupWith that
        // address leads back to the same group.
        assertEquals(group.encodeHex(), bob.account.groupWith(alice.account.groupMemberAs(group))?.encodeHex())
        assertEquals(bobInbox.encodeHex(), bob.account.groupMemberAs(group).encodeHex())
        val content = ChatBuilder().message("hello bob").finish()
        assertTrue(alice.account.messageSend(group, content).success())
        val message = bob.next<Message>()
        assertEquals("hello bob", Chat.decode(message.content()).message())
        assertArrayEquals(content.id(), message.id())
        assertEquals(group.encodeHex(), message.toAddress().encodeHex())
        assertEquals(alice.account.groupMemberAs(group).encodeHex(), message.fromAddress().encodeHex())
        // The first message in a new group carries sequence 1.
        assertEquals(1L, message.sequence())
        // Timestamps are in seconds and may differ from the clock by at most one.
        assertTrue(Math.abs(message.timestamp() - System.currentTimeMillis() / 1000) <= 1)
        // The sender gets a Reference event carrying the sent content's id.
        assertArrayEquals(content.id(), alice.next<Reference>().id())
        // bob replies to alice's member address instead of the group address.
        assertTrue(bob.account.messageSend(alice.account.groupMemberAs(group), ChatBuilder().finish()).success())
        // The reply is the group's second message, so its sequence minus one equals 1.
        assertEquals(1L, alice.next<Message>().sequence() - 1)
    }

    @Test
    fun negotiationReachesAnInboxOrTheMembersOfAGroup() {
        val (alice, bob, carol) = listOf(Peer(), Peer(), Peer())
        val (aliceInbox, bobInbox) = alice.inbox() to bob.inbox()
        val statuses = mutableListOf<SelfStatus>()
        // Negotiating between two inboxes sends bob a KeyPackage whose sender, and whose inner key
        // package, are alice's inbox.
        alice.account.connectionNegotiate(aliceInbox, bobInbox, 0) { statuses += it }
        val keyPackage = bob.next<KeyPackage>()
        assertEquals(aliceInbox.encodeHex(), keyPackage.fromAddress().encodeHex())
        assertEquals(aliceInbox.encodeHex(), keyPackage.keyPackage().fromAddress().encodeHex())
        val group = alice.connect(bob, bobInbox)
        val carolInbox = carol.inbox()
        // Negotiating with a group address sends a Proposal to each member.
        carol.account.connectionNegotiate(carolInbox, group, 0) { statuses += it }
        assertEquals(carolInbox.encodeHex(), bob.next<Proposal>().fromAddress().encodeHex())
        assertEquals(group.encodeHex(), alice.next<Proposal>().toAddress().encodeHex())
        // A new signing key is neither an inbox nor a group, so this third negotiation fails; the
        // list expects exactly the statuses true, true, false.
        carol.account.connectionNegotiate(carolInbox, carol.account.keychainSigningCreate(), 0) { statuses += it }
        assertEquals(listOf(true, true, false), statuses.map { it.success() })
    }

    @Test
    fun sendingFailsForANonMemberAndReportsAClosedInbox() {
        val (alice, bob) = Peer() to Peer()
        // Without a group, sending fails at once in the returned status, and groupWith gives null.
        assertFalse(alice.account.messageSend(bob.inbox(), ChatBuilder().finish()).success())
        assertNull(alice.account.groupWith(bob.inbox()))
        val bobInbox = bob.inbox()
        val group = alice.connect(bob, bobInbox)
        bob.account.inboxClose(bobInbox) {}
        val content = ChatBuilder().message("anyone?").finish()
        // After bob closes his inbox, the send still returns success. The failure comes later as a
        // Pair of the content's Reference and a failed status.
        assertTrue(alice.account.messageSend(group, content).success())
        val (reference, status) = alice.next<Pair<Reference, SelfStatus>>()
        assertArrayEquals(content.id(), reference.id())
        assertFalse(status.success())
    }
}
