/*
 * Stand-in for the native library "self" (see README.md): encrypted binary objects and the object
 * store, push tokens and notifications through the push stand-in, backup keys, and document scans
 * with ZXing.
 */
package libself

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.taldavex.selfsdk.kmp.error.SelfStatus
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import javax.imageio.ImageIO

/** Stand-in for the push services: keeps each payload under its push credential, as a phone gets it. */
object PushService {
    private val payloads = ConcurrentHashMap<String, LinkedBlockingQueue<String>>()

    private fun queue(credential: String) = payloads.getOrPut(credential) { LinkedBlockingQueue() }

    fun deliver(credential: String, payload: String) = queue(credential).put(payload)

    /** The oldest payload that this credential has not taken yet, or null. */
    fun take(credential: String): String? = queue(credential).poll()
}

object Objects {
    private fun Fields.id() = Crypto.hex(this["id"] as ByteArray)

    private fun Call.keep(o: Fields) = account().run { store.objects[o.id()] = o; save() }

    private fun scan(image: ByteArray) = try {
        val picture = ImageIO.read(image.inputStream()) ?: throw IllegalArgumentException("not an image")
        val (w, h) = picture.width to picture.height
        val source = RGBLuminanceSource(w, h, picture.getRGB(0, 0, w, h, null, 0, w))
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true))
    } catch (e: ReaderException) {
        throw IllegalArgumentException("no code in the image", e)
    }

    fun register() = with(Dispatcher) {
        on("asset.BinaryObject\$Companion.create") {
            val key = Crypto.random(32)
            val sealed = Crypto.seal(key, arg(1))
            Fields("mimeType" to args[0], "data" to args[1], "key" to key, "id" to Crypto.sha3(sealed),
                "hash" to Crypto.sha3(arg(1)), "sealed" to sealed)
        }
        on("account.Account.objectStore") { keep(arg(0)) }
        on("account.Account.objectRetrieve") {
            account().store.objects[Crypto.hex(arg(0))] ?: throw IllegalArgumentException("no such object")
        }
        on("account.Account.objectUpload") {
            complete {
                val a = account()
                a.objects.objects[arg<Fields>(0).id()] = arg<Fields>(0)["sealed"] as ByteArray
                if (arg(1)) keep(arg(0))
                listOf()
            }
        }
        on("account.Account.objectDownload") {
            complete {
                val o = arg<Fields>(0)
                val sealed = account().objects.objects[o.id()] ?: throw IllegalArgumentException("the object was not uploaded")
                val data = Crypto.open(o["key"] as ByteArray, sealed)
                require(Crypto.sha3(data).contentEquals(o["hash"] as ByteArray)) { "the object's hash does not match" }
                listOf(Fields().apply { putAll(o); put("data", data) })
            }
        }
        for (kind in listOf("fcm", "apns")) {
            on("platform.Push\$Companion.$kind") { Fields("kind" to kind, "applicationAddress" to args[0], "credential" to args[1]) }
        }
        on("account.Account.tokenIssuePush") {
            account().relay.pushes[arg(0)] = arg<Key>(1) to arg(2)
            Fields("kind" to "push", "forAddress" to args[0], "providerAddress" to args[1], "delegatable" to args[3])
        }
        on("account.Account.tokenStore") {
            account().run {
                store.tokens += Fields("fromAddress" to args[0], "toAddress" to args[1], "forAddress" to args[2], "token" to args[3])
                save()
            }
        }
        on("account.Account.notificationSend") {
            complete {
                val a = account()
                val to = arg<Key>(0)
                val (provider, push) = a.relay.pushes[to] ?: throw IllegalArgumentException("no push token for that address")
                val from = a.memberAs(a.groupWith(to) ?: throw IllegalArgumentException("no group with that address"))
                val summary = arg<Fields>(1)
                val notification = Fields("id" to summary["id"], "toAddress" to to, "fromAddress" to from, "contentSummary" to summary)
                val (ephemeral, secret) = Crypto.newKey(1)
                val sealed = Crypto.seal(Crypto.agree(secret, provider), Crypto.encode(notification))
                PushService.deliver(push["credential"] as String, Base64.getEncoder().encodeToString(ephemeral.bytes + sealed))
                listOf()
            }
        }
        on("account.Account.notificationReceive") {
            val payload = try {
                Base64.getDecoder().decode(arg<String>(1))
            } catch (e: IllegalArgumentException) {
                throw IllegalArgumentException("not a notification payload", e)
            }
            val ephemeral = Key.decode(payload.copyOf(33), 1)
            val secret = Crypto.agree(account().privateKey(arg(0)), ephemeral)
            Crypto.decode<Fields>(Crypto.open(secret, payload.copyOfRange(33, payload.size)))
        }
        on("account.Account.backupKeyCreate") {
            complete {
                account().rpc.backups[arg<Signed>(0).signer] = arg(1)
                listOf()
            }
        }
        on("account.Account\$Companion.backupKeyRestore") {
            complete {
                val presentation = arg<Signed>(2)
                presentation.validate()
                arg<Callback>(5)(Fields("requestHash" to presentation.hash)) ?: throw IllegalStateException("no attestation")
                val key = Server.at(arg(0)).backups[presentation.signer] ?: throw IllegalArgumentException("no backup for that holder")
                require((arg<Fields>(3)["data"] as ByteArray).contentEquals(arg<Fields>(4)["data"] as ByteArray)) { "the images do not match" }
                listOf(key, presentation.credentials)
            }
        }
        on("account.Account.documentScan") {
            val done = arg<Callback>(1)
            runCatching { scan(arg<Fields>(0)["data"] as ByteArray) }.fold(
                { done(SelfStatus(0), it.text, mapOf("format" to it.barcodeFormat.name, "text" to it.text)) },
                { done(Status.of(it), null, mapOf<String, String>()) })
        }
    }
}
