/*
 * Seals one random backup key under two secrets, a recovery code and a passphrase, each stretched
 * with its own salt and tied to its way through the associated data. Opening finds the lock of the
 * asked way, stretches the secret again with that lock's stored salt and rounds, and unseals.
 * Changing either secret first opens with the current one and then calls setUp, which builds a
 * fresh key, code and pair of locks.
 */
package my.com.valvilin.mobile.backup

import kotlin.concurrent.thread

/**
 * The two ways of opening a backup key: the recovery code and the passphrase.
 *
 * [lock] locks the key one way; [open] opens whichever way is asked for; [setUp] makes a new key
 * with one lock of each way; [newCode] and [changePassphrase] check the current secret first.
 */
object BackupLocks {

    // The way is part of the sealed text, so a lock of one way can never be opened as the other.
    private fun aad(by: String) = ("AZMD backup key, locked by $by").toByteArray(Charsets.UTF_8)

    /** Lock the key one way, with a fresh salt and a key stretched from [secret]. */
    fun lock(by: String, secret: String, key: ByteArray, rounds: Int): BackupLock {
        // A new 16-byte salt is drawn on every call, so the two locks of one key never share a
        // salt.
        val salt = BackupCrypto.random(16)
        val wrapping = BackupCrypto.stretch(secret, salt, rounds)
        // The salt is kept as Sealed's data text, and open turns it back into bytes with
        // Sealed(...).bytes().
        return BackupLock(by, Sealed.of(salt).data, rounds, Sealed.of(BackupCrypto.seal(wrapping, key, aad(by))))
    }

    /**
     * Open the key the way asked for. Returns null when there is no lock of that way, when a code
     * cannot be normalized, or when the seal does not open.
     */
    fun open(locks: List<BackupLock>, by: String, secret: String): ByteArray? {
        // Only the first lock of the asked way is tried; any later lock with the same by is
        // ignored.
        val one = locks.firstOrNull { it.by == by } ?: return null
        // A code is normalized here just as setUp normalizes it before locking, so the two
        // stretches see the same text.
        val asked = if (by == BackupLock.CODE) RecoveryCode.normalize(secret) ?: return null else secret
        // The rounds come from the stored lock, not from a default, so locks made with any round
        // count still open.
        val wrapping = BackupCrypto.stretch(asked, Sealed(one.salt).bytes(), one.rounds)
        return BackupCrypto.open(wrapping, one.key.bytes(), aad(by))
    }

    /** A new key and a new recovery code, with one lock of each way. */
    fun setUp(passphrase: String, rounds: Int = BackupCrypto.ROUNDS): NewKeys {
        val key = BackupCrypto.random(BackupCrypto.KEY_BYTES)
        val code = RecoveryCode.make()
        // The worker thread writes these captured vars; they are read only after join, which makes
        // its writes visible here.
        var codeLock: BackupLock? = null
        var failure: Throwable? = null
        // The two slow stretches run side by side: the code's on its own thread, the passphrase's here.
        val worker = thread(name = "backup-lock") {
            try {
                // A null from normalize becomes a NullPointerException inside the try, so it
                // reaches the caller through failure.
                codeLock = lock(BackupLock.CODE, RecoveryCode.normalize(code)!!, key, rounds)
            } catch (t: Throwable) {
                failure = t
            }
        }
        val passphraseLock = lock(BackupLock.PASSPHRASE, passphrase, key, rounds)
        // The wait covers both stretches: it ends once the slower of the two has finished.
        worker.join()
        // A failure on the worker is thrown again on the caller's thread, so codeLock is used only
        // when lock returned.
        failure?.let { throw it }
        val keys = BackupKeys(key, listOf(passphraseLock, codeLock!!))
        return NewKeys(keys, code)
    }

    /** A new code for the same passphrase; null when the passphrase does not open the current key. */
    fun newCode(keys: BackupKeys, passphrase: String, rounds: Int = BackupCrypto.ROUNDS): NewKeys? {
        // The passphrase must open the current key before anything new is made.
        open(keys.locks, BackupLock.PASSPHRASE, passphrase) ?: return null
        return setUp(passphrase, rounds) // a new key and a new code
    }

    /**
     * A new passphrase, allowed by the current code or passphrase; null when that secret does not
     * open the current key.
     */
    fun changePassphrase(keys: BackupKeys, by: String, secret: String, newPassphrase: String, rounds: Int = BackupCrypto.ROUNDS): NewKeys? {
        // The current secret must open the current key before anything new is made.
        open(keys.locks, by, secret) ?: return null
        // This behaves the same for either way, because open normalizes a code before stretching
        // it.
        return setUp(newPassphrase, rounds) // a new key and a new code
    }
}
