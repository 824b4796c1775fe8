/*
 * Checks BackupCrypto: stretch must give the same 256-bit key as the JDK's PBKDF2WithHmacSHA256,
 * and sealed bytes must open only with the key and additional data used to seal them.
 */
package my.com.valvilin.mobile.backup

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BackupCryptoTest {
    private fun jdk(secret: String, salt: ByteArray, rounds: Int) =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(secret.toCharArray(), salt, rounds, 256)).encoded

    @Test fun stretchIsPbkdf2HmacSha256() {
        val salt = ByteArray(16) { (it * 7).toByte() }
        // The cases cover a single round, a non-ASCII secret with many rounds, and a long secret.
        for ((secret, rounds) in listOf("correct horse battery" to 1, "correct horse battery" to 2, "pässwörd ✓" to 1000,
            "k".repeat(100) to 3)) {
            assertArrayEquals("$secret/$rounds", jdk(secret, salt, rounds), BackupCrypto.stretch(secret, salt, rounds))
        }
    }

    @Test fun sealedBytesOpenOnlyWithTheirKeyAndAad() {
        val key = BackupCrypto.random(32)
        val sealed = BackupCrypto.seal(key, "data".toByteArray(), "aad".toByteArray())
        assertArrayEquals("data".toByteArray(), BackupCrypto.open(key, sealed, "aad".toByteArray()))
        // A wrong additional-data value or a wrong key makes open return null rather than throw.
        assertNull(BackupCrypto.open(key, sealed, "other".toByteArray()))
        assertNull(BackupCrypto.open(BackupCrypto.random(32), sealed, "aad".toByteArray()))
    }
}
