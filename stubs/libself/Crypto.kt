/*
 * Stand-in for the native library "self" (see README.md): hashing, randomness, file encryption,
 * time and keys, with the JDK's own SHA3-256, ChaCha20-Poly1305, Ed25519 and X25519.
 */
package libself

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** A public key: its 33-byte encoding (type byte 0 signing or 1 exchange, then the raw key) in hex. */
data class Key(val hex: String) : Serializable {
    val type get() = hex.substring(0, 2).toInt(16)
    val bytes get() = Crypto.unhex(hex)

    companion object {
        fun decode(bytes: ByteArray, type: Int): Key {
            require(bytes.size == 33 && bytes[0].toInt() == type) { "not an encoded key of type $type" }
            return Key(Crypto.hex(bytes))
        }
    }
}

object Crypto {
    private val random = SecureRandom()
    private val algorithms = listOf("Ed25519", "X25519")
    // The X.509 header of a 32-byte Ed25519 or X25519 public key.
    private val spki = listOf("302a300506032b6570032100", "302a300506032b656e032100")

    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    fun unhex(s: String): ByteArray {
        require(s.length % 2 == 0 && s.all { it in "0123456789abcdef" }) { "not lowercase hex" }
        return ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    fun sha3(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA3-256").digest(b)

    fun random(n: Int) = ByteArray(n).also { random.nextBytes(it) }

    fun now() = System.currentTimeMillis() / 1000

    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray) = Cipher.getInstance("ChaCha20-Poly1305")
        .apply { init(mode, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce)) }

    /** ChaCha20-Poly1305 under a 32-byte key, with the random nonce ahead of the ciphertext. */
    fun seal(key: ByteArray, plain: ByteArray): ByteArray {
        require(key.size == 32) { "a key is 32 bytes" }
        val nonce = random(12)
        return nonce + cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(plain)
    }

    fun open(key: ByteArray, sealed: ByteArray): ByteArray = try {
        require(key.size == 32 && sealed.size >= 28) { "not sealed under this key" }
        cipher(Cipher.DECRYPT_MODE, key, sealed.copyOf(12)).doFinal(sealed, 12, sealed.size - 12)
    } catch (e: java.security.GeneralSecurityException) {
        throw IllegalArgumentException("wrong key or changed data", e)
    }

    /** A new key pair of the type: its public key and its PKCS#8 private key. */
    fun newKey(type: Int): Pair<Key, ByteArray> {
        val pair = KeyPairGenerator.getInstance(algorithms[type]).generateKeyPair()
        return Key(hex(byteArrayOf(type.toByte()) + pair.public.encoded.takeLast(32))) to pair.private.encoded
    }

    private fun public(key: Key) = KeyFactory.getInstance(algorithms[key.type])
        .generatePublic(X509EncodedKeySpec(unhex(spki[key.type]) + key.bytes.copyOfRange(1, 33)))

    private fun private(type: Int, pkcs8: ByteArray) =
        KeyFactory.getInstance(algorithms[type]).generatePrivate(PKCS8EncodedKeySpec(pkcs8))

    fun sign(pkcs8: ByteArray, data: ByteArray): ByteArray =
        Signature.getInstance("Ed25519").run { initSign(private(0, pkcs8)); update(data); sign() }

    fun verify(key: Key, data: ByteArray, signature: ByteArray) = try {
        Signature.getInstance("Ed25519").run { initVerify(public(key)); update(data); verify(signature) }
    } catch (e: java.security.GeneralSecurityException) {
        false
    }

    /** The X25519 secret of a private and a public exchange key, hashed into a 32-byte key. */
    fun agree(pkcs8: ByteArray, key: Key): ByteArray =
        sha3(KeyAgreement.getInstance("X25519").run { init(private(1, pkcs8)); doPhase(public(key), true); generateSecret() })

    /** Java serialization of a state: what encodeBytes gives and what signatures cover. */
    fun encode(state: Any): ByteArray =
        ByteArrayOutputStream().also { ObjectOutputStream(it).use { o -> o.writeObject(state) } }.toByteArray()

    inline fun <reified T> decode(bytes: ByteArray): T = try {
        ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() } as T
    } catch (e: Exception) {
        throw IllegalArgumentException("not an encoded ${T::class.simpleName}", e)
    }

    fun register() = with(Dispatcher) {
        on("crypto.Hash\$Companion.sha3") { sha3(arg(0)) }
        on("crypto.Random\$Companion.id") { random(16) }
        on("crypto.Random\$Companion.readBytes") { random.nextBytes(arg(0)) }
        on("crypto.AEAD\$Companion.encryptFile") {
            random(32).also { File(arg<String>(1)).writeBytes(seal(it, File(arg<String>(0)).readBytes())) }
        }
        on("crypto.AEAD\$Companion.decryptFile") {
            File(arg<String>(1)).writeBytes(open(arg(2), File(arg<String>(0)).readBytes()))
        }
        on("time.Timestamp\$Companion.now") { now() }
        listOf("signing", "exchange").forEachIndexed { type, name ->
            on("keypair.$name.PublicKey.encodeHex") { me<Key>().hex }
            on("keypair.$name.PublicKey.encodeBytes") { me<Key>().bytes }
            on("keypair.$name.PublicKey\$Companion.decodeHex") { Key.decode(unhex(arg(0)), type) }
            on("keypair.$name.PublicKey\$Companion.decodeBytes") { Key.decode(arg(0), type) }
        }
    }
}
