/*
 * Checks four account features end to end on Peer accounts: objects passing through the object
 * store and as chat attachments, push notifications to an address that issued a push token,
 * restoring a backup key with a face picture, and scanning a code in an image. Each test gathers
 * what its callbacks report into a list and compares the whole list at the end. So it expects
 * every callback to have run, in call order, before the asserting line.
 */
package com.taldavex.selfsdk.kmp

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.Address
import com.taldavex.selfsdk.kmp.credential.CredentialBuilder
import com.taldavex.selfsdk.kmp.credential.PresentationBuilder
import com.taldavex.selfsdk.kmp.crypto.Hash
import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.event.Message
import com.taldavex.selfsdk.kmp.message.Chat
import com.taldavex.selfsdk.kmp.message.ChatBuilder
import com.taldavex.selfsdk.kmp.message.ContentSummaryDescriptionType
import com.taldavex.selfsdk.kmp.platform.Attestation
import com.taldavex.selfsdk.kmp.platform.Push
import com.taldavex.selfsdk.kmp.time.Timestamp
import libself.PushService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class ObjectTest {
    /**
     * Writes the image as PNG bytes in memory and wraps them as an image/png object, the form
     * documentScan is given below.
     */
    private fun png(image: BufferedImage) =
        BinaryObject.create("image/png", ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())

    @Test
    fun objectsTravelThroughTheObjectStore() {
        val (alice, bob) = Peer() to Peer()
        // bob connects to a new inbox of alice, and the returned group key is the address alice
        // sends to below.
        val group = bob.connect(alice)
        val bytes = byteArrayOf(1, 2, 3)
        val photo = BinaryObject.create("image/jpeg", bytes)
        // Changing the source array after create, and the array that data() returns, must leave
        // the content at 1, 2, 3, as the next assertion requires.
        bytes[0] = 99
        photo.data()!![1] = 77
        assertArrayEquals(byteArrayOf(1, 2, 3), photo.data())
        assertArrayEquals(Hash.sha3(byteArrayOf(1, 2, 3)), photo.hash())
        val statuses = mutableListOf<SelfStatus>()
        // A download before any upload must fail and give no object, which is the first false in
        // the status list.
        alice.account.objectDownload(photo) { s, o -> statuses += s; assertNull(o) }
        alice.account.objectUpload(photo, true) { statuses += it }
        assertEquals("image/jpeg", alice.account.objectRetrieve(photo.id()!!).mimeType())
        alice.account.messageSend(group, ChatBuilder().attach(photo).finish())
        // bob reads the chat from the first Message event he receives and takes its only
        // attachment.
        val attachment = Chat.decode(bob.next<Message>().content()).attachments().single()
        bob.account.objectDownload(attachment) { s, o -> statuses += s; assertArrayEquals(byteArrayOf(1, 2, 3), o!!.data()) }
        // The statuses are, in order, alice's early download, her upload and bob's download.
        assertEquals(listOf(false, true, true), statuses.map { it.success() })
        // A download does not add the object to bob's account, so retrieving it by id throws until
        // objectStore is called.
        assertThrows(IllegalArgumentException::class.java) { bob.account.objectRetrieve(photo.id()!!) }
        bob.account.objectStore(attachment)
        assertArrayEquals(photo.key(), bob.account.objectRetrieve(photo.id()!!).key())
    }

    @Test
    fun notificationsReachTheAddressThatIssuedAPushToken() {
        val (alice, bob) = Peer() to Peer()
        val bobInbox = bob.inbox()
        // alice connects to bob's inbox, so she has a group that reaches bobInbox.
        alice.connect(bob, bobInbox)
        val provider = bob.account.keychainExchangeCreate()
        // The device name given to Push.fcm is the one that PushService.take reads the pushed
        // payload back by.
        val token = bob.account.tokenIssuePush(bobInbox, provider, Push.fcm(bobInbox, "bob-phone"), false)
        alice.account.tokenStore(bobInbox, bobInbox, bobInbox, token)
        val summary = ChatBuilder().message("ping").finish().summary()
        val statuses = mutableListOf<SelfStatus>()
        alice.account.notificationSend(bobInbox, summary) { statuses += it }
        // bob decodes the payload with the exchange key the token was issued with, and !! fails
        // the test if nothing was pushed.
        val notification = bob.account.notificationReceive(provider, PushService.take("bob-phone")!!)
        assertArrayEquals(summary.id(), notification.id())
        assertEquals(bobInbox.encodeHex(), notification.toAddress().encodeHex())
        assertEquals("ping", notification.contentSummary().descriptions().single().chatMessage())
        assertEquals(ContentSummaryDescriptionType.CHAT_MESSAGE, notification.contentSummary().descriptions()[0].descriptionType())
        // No token is stored for alice's own new inbox, so this send is expected to fail and the
        // statuses end true, false.
        alice.account.notificationSend(alice.inbox(), summary) { statuses += it }
        assertEquals(listOf(true, false), statuses.map { it.success() })
    }

    @Test
    fun backupKeyIsRestoredForTheSameFace() {
        val alice = Peer().account
        val holder = alice.keychainSigningCreate()
        // A LivenessCredential that the holder key issues about itself, which is then wrapped in a
        // Backup presentation.
        val credential = alice.credentialIssue(CredentialBuilder().credentialType(arrayOf("LivenessCredential"))
            .credentialSubject(Address.key(holder)).issuer(Address.key(holder)).signWith(holder, Timestamp.now()).finish())
        val presentation = alice.presentationIssue(PresentationBuilder().presentationType(arrayOf("Backup"))
            .holder(Address.key(holder)).credentialAdd(credential).finish())
        val secret = byteArrayOf(9, 9)
        alice.backupKeyCreate(presentation, secret) { assertTrue(it.success()) }
        // Zeroing the caller's secret must not change what is restored, and restore still gives 9,
        // 9.
        secret.fill(0)
        val face = BinaryObject.create("image/jpeg", byteArrayOf(4, 5))
        val attest = { _: com.taldavex.selfsdk.kmp.event.Integrity -> Attestation.deviceCheck(holder, byteArrayOf(1)) }
        val restored = mutableListOf<Any?>()
        // Two pictures match the face object's bytes and one does not, and each restore adds its
        // status, key and credentials to restored.
        for (picture in listOf(byteArrayOf(4, 5), byteArrayOf(4, 5), byteArrayOf(6))) {
            Account.backupKeyRestore("rpc", "object", presentation, face, BinaryObject.create("image/jpeg", picture), attest) { s, key, credentials ->
                restored.addAll(listOf(s.success(), key?.toList(), credentials?.map { it.encodeBytes().toList() }))
                // The key is copied first and then zeroed, which checks that the next restore
                // still gets 9, 9.
                key?.fill(0)
            }
        }
        val kept = listOf(true, listOf<Byte>(9, 9), listOf(credential.encodeBytes().toList()))
        assertEquals(kept + kept + listOf(false, null, null), restored)
    }

    @Test
    fun scanReadsACodeInAnImage() {
        val matrix = QRCodeWriter().encode("P<UTOERIKSSON<<ANNA", BarcodeFormat.QR_CODE, 200, 200)
        val image = BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)
        // Draws set modules black and the rest white.
        for (x in 0 until 200) for (y in 0 until 200) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xffffff)
        val account = Peer().account
        val scans = mutableListOf<Any?>()
        // A new TYPE_INT_RGB image is all black and holds no code, so its scan is expected to fail
        // with a null response and empty results.
        for (picture in listOf(image, BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB))) {
            account.documentScan(png(picture)) { s, response, results -> scans.addAll(listOf(s.success(), response, results)) }
        }
        val text = "P<UTOERIKSSON<<ANNA"
        assertEquals(listOf(true, text, mapOf("format" to "QR_CODE", "text" to text), false, null, mapOf<String, String>()), scans)
    }
}
