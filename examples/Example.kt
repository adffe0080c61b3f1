/*
 * Runs two in-memory accounts, alice and bob, through a full exchange: an out-of-band connection
 * offered as a QR code, a chat message, and an issued credential. App wraps one Account and
 * configures it so that five of its callbacks push their argument onto the events queue. next<T>()
 * then blocks until an event of the wanted type arrives, which is how main keeps the steps in
 * order. main waits for the Welcome and then the Commit before any message is sent, and it
 * destroys both accounts at the end.
 */
package example

import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.account.LogLevel
import com.taldavex.selfsdk.kmp.credential.Address
import com.taldavex.selfsdk.kmp.credential.CredentialBuilder
import com.taldavex.selfsdk.kmp.event.AnonymousMessage
import com.taldavex.selfsdk.kmp.event.Commit
import com.taldavex.selfsdk.kmp.event.Message
import com.taldavex.selfsdk.kmp.event.QrEncoding
import com.taldavex.selfsdk.kmp.event.Welcome
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.Chat
import com.taldavex.selfsdk.kmp.message.ChatBuilder
import com.taldavex.selfsdk.kmp.message.ContentType
import com.taldavex.selfsdk.kmp.message.Credential
import com.taldavex.selfsdk.kmp.message.CredentialBuilder as CredentialMessageBuilder
import com.taldavex.selfsdk.kmp.message.DiscoveryRequest
import com.taldavex.selfsdk.kmp.message.DiscoveryRequestBuilder
import com.taldavex.selfsdk.kmp.time.Timestamp
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The host app's part: an account on the example endpoints whose events land in a queue. */
class App(val name: String) {
    /**
     * Filled by the account's callbacks and drained by next(). LinkedBlockingQueue lets callbacks
     * add while next() blocks on poll.
     */
    val events = LinkedBlockingQueue<Any>()
    val account = Account()

    init {
        // Of the callbacks passed after the log level, the one taking a second status argument
        // prints delivery failures, five push their argument onto events, and the rest ignore
        // theirs.
        val status = account.configure(":memory:", ByteArray(32), "rpc.example", "object.example", "message.example",
            LogLevel.INFO, {}, {}, {}, { _, s -> println("$name: delivery failed (${s.code()})") }, { events += it },
            { events += it }, { events += it }, {}, { events += it }, null)
        // check throws IllegalStateException with this message when the returned status code is
        // non-zero.
        check(status.success()) { "$name could not configure its account" }
    }

    /**
     * Each poll waits up to 10 seconds and throws once the queue stays empty. filterIsInstance
     * drops events of other types for good, so a Commit queued ahead of a Message is lost when
     * next<Message>() runs.
     */
    inline fun <reified T> next(): T = generateSequence { events.poll(10, TimeUnit.SECONDS) ?: error("$name got no event") }
        .filterIsInstance<T>().first()

    /**
     * Works only if inboxOpen calls its callback before returning; otherwise inbox stays null and
     * the !! below throws NullPointerException.
     */
    fun inbox(): PublicKey {
        var inbox: PublicKey? = null
        account.inboxOpen(0) { status, address -> check(status.success()); inbox = address }
        return inbox!!
    }
}

fun main() {
    // Each App has its own account and queue, so events for one peer never reach the other.
    val (alice, bob) = App("alice") to App("bob")

    // Alice shows a discovery request as a QR code.
    val aliceInbox = alice.inbox()
    // The key package negotiated for alice's inbox is wrapped in a discovery request, which bob
    // needs in order to connect.
    val request = DiscoveryRequestBuilder().keyPackage(alice.account.connectionNegotiateOutOfBand(aliceInbox, 0)).finish()
    val qr = AnonymousMessage.fromContent(request)
    // With the UNICODE encoding, encodeQR returns the bytes of block-character text, which are
    // printed as a string.
    println("alice shows:\n" + String(qr.encodeQR(QrEncoding.UNICODE)))

    // Bob reads it and connects; Alice accepts the welcome.
    val scanned = AnonymousMessage.decodeBytes(qr.encodeBytes())
    val bobInbox = bob.inbox()
    var group: PublicKey? = null
    // group is set only inside this callback and is read with !! below.
    bob.account.connectionEstablish(bobInbox, DiscoveryRequest.decode(scanned.content()).keyPackage()) { status, address ->
        check(status.success())
        group = address
    }
    // alice blocks for bob's Welcome event and accepts it on the same inbox that made the key
    // package.
    alice.account.connectionAccept(aliceInbox, alice.next<Welcome>().welcome()) { status, _ -> check(status.success()) }
    // bob blocks until a Commit arrives, so the greeting is sent only after that.
    bob.next<Commit>()
    println("bob and alice share the group ${group!!.encodeHex()}")

    // Bob says hello.
    bob.account.messageSend(group!!, ChatBuilder().message("Hello Alice!").finish())
    val hello = alice.next<Message>()
    // take(12) shortens the sender's hex address for printing.
    println("alice got from ${hello.fromAddress().encodeHex().take(12)}…: ${Chat.decode(hello.content()).message()}")

    // Alice issues Bob a credential and sends it to him.
    val issuer = alice.account.keychainSigningCreate()
    // The subject is bob's inbox as a key address and the issuer is the new key as an aure
    // address. The credential is signed by the same key and stamped with the current time.
    val credential = alice.account.credentialIssue(CredentialBuilder().credentialType(arrayOf("VerifiableCredential", "EmailCredential"))
        .credentialSubject(Address.key(bobInbox)).credentialSubjectClaims(mapOf("email" to "bob@example.com", "verified" to true))
        .issuer(Address.aure(issuer)).signWith(issuer, Timestamp.now()).finish())
    alice.account.messageSend(group!!, CredentialMessageBuilder().credential(credential).finish())
    // The next Message in bob's queue is expected to be the credential; check throws if its
    // content type differs.
    val received = bob.next<Message>().content()
    check(received.contentType() == ContentType.CREDENTIAL)
    for (vc in Credential.decode(received).credentials()) {
        // validate throws if a credential fails its checks. The printed type is the last entry of
        // the type list, here EmailCredential.
        vc.validate()
        println("bob got the ${vc.credentialType().last()} of ${vc.issuer()}: ${vc.credentialSubjectClaims()}")
    }

    alice.account.destroyAccount()
    bob.account.destroyAccount()
}
