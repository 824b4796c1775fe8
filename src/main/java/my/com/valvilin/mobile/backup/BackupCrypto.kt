/*
 * Stretches a passphrase into a 32-byte key, then encrypts and decrypts with it. seal adds a fresh
 * random nonce, and open undoes seal only when given the same key and the same AAD. A single
 * SecureRandom supplies every nonce and every call to random. open returns null rather than
 * throwing, so callers must treat null as a refusal.
 */
package my.com.valvilin.mobile.backup

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.text.Normalizer
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// The backup crypto: a passphrase is stretched with PBKDF2-HMAC-SHA256, and content is sealed with AES-256-GCM.
// A wrong key and a modified ciphertext both come back from open as null, with nothing to tell them apart.
object BackupCrypto {

    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128
    /**
     * Thirty-two bytes selects AES-256 when such a key is passed to seal or open. stretch always
     * returns exactly this many bytes.
     */
    const val KEY_BYTES = 32

    // Iteration count for stretching a passphrase with PBKDF2-HMAC-SHA256.
    const val ROUNDS = 600_000

    private val secureRandom = SecureRandom()

    // Fresh random bytes from a SecureRandom.
    fun random(n: Int): ByteArray = ByteArray(n).also(secureRandom::nextBytes)

    // PBKDF2-HMAC-SHA256 with a single 32-byte output block. The passphrase is taken as NFC UTF-8; U1 is
    // HMAC-SHA-256(passphrase, salt ∥ INT_32_BE(1)) from the platform Mac, and the result is the XOR of U1 through
    // U[rounds]. The later rounds resume from the precomputed inner and outer key states and run the Sha256
    // compression function directly on the 32-byte previous U.
    fun stretch(secret: String, salt: ByteArray, rounds: Int): ByteArray {
        require(rounds >= 1)
        val pw = Normalizer.normalize(secret, Normalizer.Form.NFC).toByteArray(Charsets.UTF_8)
        // U1 = HMAC(passphrase, salt ∥ INT_32_BE(1)).
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(pw, "HmacSHA256"))
        mac.update(salt)
        mac.update(byteArrayOf(0, 0, 0, 1))
        val u1 = mac.doFinal()
        if (rounds == 1) return u1
        // The HMAC key block: the key hashed first when longer than 64 bytes, then zero-padded to 64.
        val k = (if (pw.size > 64) sha256(pw) else pw).copyOf(64)
        // ip and op keep the hash state after one key block, so each later round needs two
        // compressions rather than hashing the key block again.
        val ip = Sha256.h0.copyOf()
        Sha256.compress(ip, Sha256.words(ByteArray(64) { (k[it].toInt() xor 0x36).toByte() }))
        val op = Sha256.h0.copyOf()
        Sha256.compress(op, Sha256.words(ByteArray(64) { (k[it].toInt() xor 0x5c).toByte() }))
        val shape = IntArray(16)
        // Word 8 holds the 0x80 padding byte that follows the eight message words. Word 15 is the
        // bit length: 64 + 32 = 96 bytes, or 768 bits.
        shape[8] = 0x80000000.toInt(); shape[15] = 768    // a 32-byte message after one key block, padded
        val u = Sha256.words(u1, 8)                       // U1
        val t = u.copyOf()
        val h = IntArray(8)
        for (r in 2..rounds) {
            // Only words 0 to 7 are overwritten, so the padding in words 8 and 15 stays in place
            // for both compressions.
            u.copyInto(shape)
            ip.copyInto(h); Sha256.compress(h, shape)    // inner = H(ipad ∥ u)
            h.copyInto(shape)
            op.copyInto(h); Sha256.compress(h, shape)    // u     = H(opad ∥ inner)
            h.copyInto(u)
            for (i in 0 until 8) t[i] = t[i] xor u[i]
        }
        // Unpacks the eight words big-endian. For example, byte 5 takes word 1 shifted right by
        // 16, which is its second-highest byte.
        return ByteArray(KEY_BYTES) { (t[it / 4] ushr (24 - ((it % 4) shl 3))).toByte() }
    }

    // AES-256-GCM seal, returning nonce ∥ ciphertext ∥ tag.
    fun seal(key: ByteArray, plain: ByteArray, aad: ByteArray): ByteArray {
        val nonce = random(NONCE_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        cipher.updateAAD(aad)
        // The cipher output is the ciphertext with the 16-byte tag appended, so the result is 28
        // bytes longer than plain.
        return nonce + cipher.doFinal(plain)
    }

    // AES-256-GCM open. Null on any GCM authentication failure, a wrong key and a tampered piece caught alike.
    fun open(key: ByteArray, sealed: ByteArray, aad: ByteArray): ByteArray? {
        // Twenty-eight bytes is a 12-byte nonce plus a 16-byte tag, so anything shorter cannot
        // hold even an empty message.
        if (sealed.size < NONCE_BYTES + TAG_BITS / 8) return null
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The nonce is read from the first 12 bytes of sealed, and decryption covers
            // everything after it, tag included.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, sealed, 0, NONCE_BYTES))
            cipher.updateAAD(aad)
            cipher.doFinal(sealed, NONCE_BYTES, sealed.size - NONCE_BYTES)
        } catch (_: Throwable) { null }   // the AEAD rejection, a wrong key or a flipped bit, caught alike
    }

    @Throws(NoSuchAlgorithmException::class)
    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
}
