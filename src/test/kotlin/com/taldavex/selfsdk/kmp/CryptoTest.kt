/*
 * Tests the crypto helpers: SHA3 hashing, random ids and bytes, file encryption with a returned
 * key, and signing and exchange public key encodings. It also checks that Timestamp.now() reads
 * the clock in seconds. The file test writes and reads only inside a temp directory.
 */
package com.taldavex.selfsdk.kmp

import com.taldavex.selfsdk.kmp.crypto.AEAD
import com.taldavex.selfsdk.kmp.crypto.Hash
import com.taldavex.selfsdk.kmp.crypto.Random
import com.taldavex.selfsdk.kmp.keypair.exchange.PublicKey as ExchangePublicKey
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.time.Timestamp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.file.Files

class CryptoTest {
    @Test
    fun sha3OfAKnownInput() {
        // %02x turns each byte into two lowercase hex digits, adding 256 to negative bytes.
        val hex = Hash.sha3("abc".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals("3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532", hex)
        assertEquals(16, Random.id().size)
        // 32 random bytes are expected to include at least one non-zero byte.
        assertTrue(ByteArray(32).also { Random.readBytes(it) }.any { it != 0.toByte() })
    }

    @Test
    fun fileEncryptedAndDecryptedBackAndAWrongKeyRefused() {
        val dir = Files.createTempDirectory("aead").toFile()
        val plain = File(dir, "plain").apply { writeText("a letter") }
        // encryptFile returns the key that decryptFile needs.
        val key = AEAD.encryptFile(plain.path, "$dir/sealed")
        AEAD.decryptFile("$dir/sealed", "$dir/opened", key)
        assertEquals("a letter", File(dir, "opened").readText())
        // Changing the key's first byte makes decryption throw instead of writing output.
        key[0] = (key[0] + 1).toByte()
        assertThrows(IllegalArgumentException::class.java) { AEAD.decryptFile("$dir/sealed", "$dir/x", key) }
    }

    @Test
    fun keysDecodeBackToTheirEncodingAndBadOnesAreRefused() {
        // 33 bytes as 66 hex digits, starting with the 00 byte the signing decoder accepts.
        val hex = "00" + "ab".repeat(32)
        val key = PublicKey.decodeHex(hex)
        assertEquals(hex, key.encodeHex())
        assertArrayEquals(key.encodeBytes(), PublicKey.decodeBytes(key.encodeBytes()).encodeBytes())
        // The exchange decoder accepts a leading 01 byte.
        assertEquals("01" + "ab".repeat(32), ExchangePublicKey.decodeHex("01" + "ab".repeat(32)).encodeHex())
        // Refused inputs: a non-hex digit, a key only two bytes long, and the 01 leading byte that
        // the signing decoder rejects.
        for (bad in listOf("zz" + "ab".repeat(32), "00ab", "01" + "ab".repeat(32))) {
            assertThrows(IllegalArgumentException::class.java) { PublicKey.decodeHex(bad) }
        }
    }

    @Test
    fun nowIsTheClockInSeconds() {
        assertTrue(Math.abs(Timestamp.now() - System.currentTimeMillis() / 1000) <= 1)
    }
}
