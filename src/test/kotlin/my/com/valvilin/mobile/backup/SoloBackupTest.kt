/*
 * Runs a full backup round trip against a test Solo file under Robolectric. Data is seeded,
 * backups are set up with a passphrase, and one backup is written to memory. That backup is then
 * opened, unlocked by recovery code or passphrase, and restored into an empty file. The second
 * test checks that key changes need the current secret.
 */
package my.com.valvilin.mobile.backup

import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import my.com.valvilin.mobile.local.PhoneDb
import my.com.valvilin.mobile.local.SoloDb
import my.com.valvilin.mobile.local.SoloDbSchema
import my.com.valvilin.mobile.local.TestSolo
import my.com.valvilin.mobile.local.one
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoloBackupTest {
    private val t = TestSolo("AB12")
    private val b = t.backend

    /** A new, empty Solo file of the same account, as a restore opens it. */
    private fun target() = PhoneDb.open(ApplicationProvider.getApplicationContext(), ByteArray(32), SoloDb.restoreName("ab12"), {}, false)

    @Test fun backupRestoresWithPassphraseOrCodeAndRefusesWrongSecrets() = runBlocking {
        val ali = t.customer(t.list("Leads"), "Ali", "0123456789")
        b.clockIn(); b.setPaused(false)
        b.startCall(ali, "c1", "dev", null)
        b.saveResult("c1", "sale", "paid", null, 60, null)
        b.setup.addDnc("0198765432", "asked")
        // This stores a real value that isn't a whole number, so the restore check later can show
        // it comes back exactly.
        t.sql.exec("update calls set list_id = 0.1 + 0.2")

        val nk = b.setUpBackups("correct horse battery")
        val out = ByteArrayOutputStream()
        val header = b.writeBackup(out, nk.keys, BackupInfo("AB12", "1.0.0", t.clock))
        // The header's counts match what was seeded and what backupCounts reports for the live
        // file.
        assertEquals(BackupCounts(1, 1, 1, 1, 1), header.counts)
        assertEquals(header.counts, b.backupCounts())

        // The backup was written for "AB12" but opens with "ab12" and, later, "AB12", so the
        // account check ignores case.
        val opened = SoloBackup.open(out.toByteArray().inputStream(), "ab12")
        assertNull(b.unlockBackup(false, "wrong horse battery", opened.header))
        // The boolean picks the secret: false for the passphrase, true for the recovery code. A
        // wrong one of either yields null.
        assertNull(b.unlockBackup(true, nk.code.reversed(), opened.header))
        // A lowercased copy of the recovery code is still accepted.
        val byCode = b.unlockBackup(true, nk.code.lowercase(), opened.header)!!
        assertArrayEquals(nk.keys.key, byCode)
        val restored = target()
        assertEquals(header.counts, opened.restore(byCode, restored))
        assertEquals("paid", one(restored, "select notes from calls") { it.string(0) })
        // SQLite returns 1 only if the restored value equals 0.1 + 0.2 exactly, the same sum that
        // was stored.
        assertEquals(1L, one(restored, "select list_id = 0.1 + 0.2 from calls") { it.long(0) })
        assertEquals(SoloDbSchema.VERSION, SoloDbSchema.version(restored))
        restored.close()

        val again = SoloBackup.open(out.toByteArray().inputStream(), "AB12")
        val byPassphrase = b.unlockBackup(false, "correct horse battery", again.header)!!
        assertArrayEquals(nk.keys.key, byPassphrase)
        assertEquals("This backup belongs to another Solo account.",
            runCatching { SoloBackup.open(out.toByteArray().inputStream(), "cd34") }.exceptionOrNull()?.message)
    }

    @Test fun keysChangeOnlyWithTheRightSecret() {
        val nk = b.setUpBackups("correct horse battery")
        assertNull(b.replaceRecoveryCode("wrong horse battery", nk.keys))
        val fresh = b.replaceRecoveryCode("correct horse battery", nk.keys)!!
        // After replaceRecoveryCode, the old code no longer unlocks a passphrase change; only the
        // fresh one does.
        assertNull(b.changePassphrase(true, nk.code, "new passphrase 1", fresh.keys))
        val changed = b.changePassphrase(true, fresh.code, "new passphrase 1", fresh.keys)!!
        assertEquals(2, changed.keys.locks.size)
        // The passphrase lock of the changed keys opens to their key with the new passphrase.
        assertArrayEquals(changed.keys.key, BackupLocks.open(changed.keys.locks, BackupLock.PASSPHRASE, "new passphrase 1"))
    }
}
