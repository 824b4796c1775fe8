/*
 * Builds a list with one called customer, a do-not-call number and a second list that is then
 * deleted. The test writes the export zip into memory and reads back each entry, split on CRLF. It
 * then checks the entry order, the header with its byte order mark, field quoting and escaping,
 * the extra detail columns and the rows of the other three files.
 */
package my.com.valvilin.mobile.local

import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoloExportTest {
    private val t = TestSolo()

    @Test fun zipHoldsFourCsvFiles() = runBlocking {
        val list = t.list("Leads")
        // The leading '=' is expected back in the file as "'=Ali".
        val ali = t.customer(list, "=Ali", "0123456789")
        // The data column holds a JSON array of [label, value] pairs, and the export adds each
        // label as a trailing column, here "Region".
        t.sql.exec("update customers set data = ? where id = ?", """[["Region","North"]]""", ali)
        t.backend.clockIn(); t.backend.setPaused(false)
        t.backend.startCall(ali, "c1", "dev", null)
        t.backend.saveResult("c1", "appointment", "see him, Tuesday", null, 5, null)
        t.backend.setup.addDnc("0198765432")
        // The customer on the deleted list does not appear in the export counts.
        t.backend.lists.deleteList(t.list("Other").also { t.customer(it, "Gone", "0171234567") })
        val out = ByteArrayOutputStream()
        assertEquals(ExportCounts(1, 1, 1, 1), t.backend.export.write(out))

        val files = linkedMapOf<String, List<String>>()
        ZipInputStream(out.toByteArray().inputStream()).use { zip ->
            while (true) {
                val e = zip.nextEntry ?: break
                // Splitting on "\r\n" relies on every row ending in CRLF.
                files[e.name] = zip.readBytes().toString(Charsets.UTF_8).split("\r\n")
            }
        }
        assertEquals(listOf("customers.csv", "calls.csv", "do-not-call.csv", "whatsapp-templates.csv"), files.keys.toList())
        val customers = files.getValue("customers.csv")
        assertEquals("\ufeffOrder No,Customer Name,Phone No", customers[0].substringBefore(",Product Code"))
        assertEquals("Region", customers[0].substringAfterLast(','))
        // The note contains a comma, so it is quoted. The detail value "North" comes last, under
        // the Region column.
        assertEquals(",'=Ali,0123456789,,,,,,,,Leads,Appointment set,1,Appointment set,2025-03-10 10:00,,\"see him, Tuesday\",North", customers[1])
        assertEquals("2025-03-10 10:00,'=Ali,0123456789,Leads,Appointment set,5,\"see him, Tuesday\",", files.getValue("calls.csv")[1])
        assertEquals("0198765432", files.getValue("do-not-call.csv")[1].substringBefore(','))
        // The seeded template is the default, which shows as "Yes" in the last column.
        assertEquals("Yes", files.getValue("whatsapp-templates.csv")[1].substringAfterLast(','))
    }
}
