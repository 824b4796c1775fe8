/*
 * Opens the per-licence solo database and the phone database under Robolectric, and checks that
 * they are created, seeded, reopened and bind parameters by type. count and one run a query and
 * read the first column of the result.
 */
package my.com.valvilin.mobile.local

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoloDbTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val key = ByteArray(32)

    @Test fun soloFileIsMadeSeededAndReopened() {
        // The licence id is lower-cased. The file list and meta both show "ab-12", and opening
        // with "ab-12" finds the same file.
        val sql = SoloDb.open(ctx, "AB-12", key)
        assertEquals(SoloDbSchema.VERSION, SoloDbSchema.version(sql))
        // A new file is seeded with 10 result options. Reopening does not add them again, so the
        // count stays 10.
        assertEquals(10, count(sql, "select count(*) from result_options"))
        // isEmpty is true even though the result options are seeded.
        assertTrue(SoloDb.isEmpty(sql))
        sql.exec("insert into lists (name, created_at, updated_at) values (?, ?, ?)", "Kept", 1L, 1L)
        sql.close()
        assertEquals(listOf("ab-12"), SoloDb.licencesOnPhone(ctx))
        val again = SoloDb.open(ctx, "ab-12", key)
        assertEquals("Kept", one(again, "select name from lists") { it.string(0) })
        assertEquals("ab-12", one(again, "select value from meta where key = 'licence_id'") { it.string(0) })
        assertEquals(10, count(again, "select count(*) from result_options"))
        again.close()
        assertTrue(SoloDb.remove(ctx, "ab-12"))
    }

    @Test fun phoneFileHoldsTheOutboxAndBindsTypedValues() {
        val sql = PhoneDb.open(ctx, key)
        val outbox = Outbox(sql) { 5_000L }
        val id = outbox.add(Outbox.CALL_ENDED, "c1", "{}")
        sql.close()
        val again = PhoneDb.open(ctx, key)
        // The outbox row survives closing and reopening the file, and at clock 5000 it is due.
        assertEquals(listOf(id), Outbox(again) { 5_000L }.due().map { it.id })
        // A number bound as a number, not as text: '0' = 0 would be false.
        assertEquals(1, count(again, "select count(*) from outbox where (? = 0 or id = ?)", 0L, 99L))
        // The Double is bound as a real, so the created_at of 5000 compares below 10000.5.
        assertEquals(1, count(again, "select count(*) from outbox where created_at < ?", 10_000.5))
    }
}
