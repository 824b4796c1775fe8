/*
 * Writes an upgrade file from a test backend holding one list, one customer with an extra detail
 * and one saved call. It then opens the same bytes twice: once with a wrong passphrase, to check
 * the refusal message, and once with the right one, to check what comes back. The items read back
 * come in the order list, customer, template, and the header's counts are compared with what was
 * written. An ordinary backup given to UpgradeFile.open is refused with a message that points to
 * the export setting.
 */
package my.com.valvilin.mobile.backup

import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import my.com.valvilin.mobile.backup.UpgradeFile.Customer
import my.com.valvilin.mobile.backup.UpgradeFile.Template
import my.com.valvilin.mobile.backup.UpgradeFile.ListItem
import my.com.valvilin.mobile.local.TestSolo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpgradeFileTest {
    private val t = TestSolo()

    @Test fun writtenAndReadBack() = runBlocking {
        val list = t.list("Leads")
        val ali = t.customer(list, "Ali", "0123456789")
        // The customer's extra details are stored as a JSON array of name/value pairs, and the
        // Customer read back must give the same pairs in its more field as nested lists.
        t.sql.exec("update customers set data = ? where id = ?", """[["Region","North"]]""", ali)
        // The call is started and its result saved only after clocking in and unpausing; the saved
        // status "appointment" is what the read customer's status is checked against below.
        t.backend.clockIn(); t.backend.setPaused(false)
        t.backend.startCall(ali, "c1", "dev", null)
        t.backend.saveResult("c1", "appointment", "Tuesday", null, 60, null)
        val out = ByteArrayOutputStream()
        val header = t.backend.writeUpgrade(out, "team passphrase", BackupInfo("ab12", "1.0.0", t.clock))

        val opened = UpgradeFile.open(out.toByteArray().inputStream())
        assertEquals("That passphrase doesn't open this backup.", runCatching { opened.read("wrong one!") }.exceptionOrNull()?.message)
        // A new stream is made from the same bytes for the right passphrase, rather than reusing
        // the object the wrong try was made on.
        val items = UpgradeFile.open(out.toByteArray().inputStream()).read("team passphrase")
        assertEquals(ListItem(list, "Leads"), items[0])
        val c = items.filterIsInstance<Customer>().single()
        assertEquals(Triple("0123456789", "appointment", listOf(listOf("Region", "North"))), Triple(c.phone, c.status, c.more))
        assertEquals("From Solo: 1 call, on 10 Mar 2025: Appointment set.", c.note?.lineSequence()?.first())
        assertEquals(BackupCounts(1, 1, 1, 0, 1), header.counts)
        assertEquals(listOf(ListItem::class, Customer::class, Template::class), items.map { it::class })
        assertEquals("This is a Solo backup, not an upgrade file. On the phone, use Settings → Export for upgrade to Team.",
            runCatching { UpgradeFile.open(backup().inputStream()) }.exceptionOrNull()?.message)
    }

    private fun backup() = ByteArrayOutputStream().also {
        // Writes an ordinary backup from the same test backend, which open must tell apart from an
        // upgrade file.
        t.backend.writeBackup(it, BackupKeys(ByteArray(32), emptyList()), BackupInfo("ab12", "1.0.0", t.clock))
    }.toByteArray()
}
