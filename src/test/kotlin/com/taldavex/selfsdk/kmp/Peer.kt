/*
 * Configures an Account on the endpoints rpc, object and message and puts the argument of each
 * event callback into one blocking queue, which next() reads in order of arrival. inbox() and
 * connect() turn callback-style calls into return values, so they rely on each callback having run
 * before its call returns.
 */
package com.taldavex.selfsdk.kmp

import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.account.LogLevel
import com.taldavex.selfsdk.kmp.event.AnonymousMessage
import com.taldavex.selfsdk.kmp.event.Integrity
import com.taldavex.selfsdk.kmp.event.Welcome
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.DiscoveryRequest
import com.taldavex.selfsdk.kmp.message.DiscoveryRequestBuilder
import com.taldavex.selfsdk.kmp.platform.Attestation
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A test's account on the shared test endpoints, with every event it receives in a queue. */
class Peer(path: String = ":memory:", key: ByteArray = ByteArray(32), integrity: ((Integrity) -> Attestation?)? = null) {
    val account = Account()
    val events = LinkedBlockingQueue<Any>()
    /**
     * onConnect queues the string "connected", the two-argument callback queues a Pair, and each
     * other callback queues its single argument.
     */
    val status = account.configure(path, key, "rpc", "object", "message", LogLevel.INFO, { events += "connected" },
        { events += it }, { events += it }, { r, s -> events += r to s }, { events += it }, { events += it },
        { events += it }, { events += it }, { events += it }, integrity)

    /**
     * Polls for up to 5 seconds per event and discards any event that is not a T. A poll that
     * times out throws "no event".
     */
    inline fun <reified T> next(): T = generateSequence { events.poll(5, TimeUnit.SECONDS) ?: error("no event") }
        .filterIsInstance<T>().first()

    fun inbox(): PublicKey {
        var inbox: PublicKey? = null
        account.inboxOpen(0) { status, address -> check(status.success()); inbox = address }
        // inbox stays null, and !! throws, unless the callback ran before inboxOpen returned.
        return inbox!!
    }

    /** Connects out of band to the inbox of other: its key package travels in an anonymous message. */
    fun connect(other: Peer, otherInbox: PublicKey = other.inbox(), inbox: PublicKey = inbox()): PublicKey {
        val request = DiscoveryRequestBuilder().keyPackage(other.account.connectionNegotiateOutOfBand(otherInbox, 0)).finish()
        // The request is encoded to bytes and decoded back, as if it had been carried out of band.
        val received = AnonymousMessage.decodeBytes(AnonymousMessage.fromContent(request).encodeBytes())
        var group: PublicKey? = null
        account.connectionEstablish(inbox, DiscoveryRequest.decode(received.content()).keyPackage()) { s, g -> check(s.success()); group = g }
        other.account.connectionAccept(otherInbox, other.next<Welcome>().welcome()) { s, _ -> check(s.success()) }
        // Waits for a Commit event on this peer before returning the group.
        next<com.taldavex.selfsdk.kmp.event.Commit>()
        return group!!
    }
}
