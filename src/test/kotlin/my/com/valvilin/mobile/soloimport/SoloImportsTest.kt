/*
 * Tests the Lists tab's imports of phone contacts, CSV files and .xlsx workbooks. A Robolectric
 * MainActivity opens after SoloSeed.seed() has stored a licence. Each test seeds the LocalBackend
 * into b before calling start, so the activity opens on that data, and the helpers read results
 * back from b. Files are written to the app's cache directory. They reach the app either through
 * pick, which answers its ACTION_OPEN_DOCUMENT request, or through an ACTION_SEND launch intent.
 * PhoneContacts serves fixed rows in place of the contacts provider for the contacts test.
 */
package my.com.valvilin.mobile.soloimport

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.MainActivity
import my.com.valvilin.mobile.imports.FileCheck
import my.com.valvilin.mobile.local.LocalBackend
import my.com.valvilin.mobile.local.NewCustomer
import my.com.valvilin.mobile.solo.SoloSeed
import my.com.valvilin.mobile.solo.SoloSeed.tap
import my.com.valvilin.mobile.solo.SoloSeed.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Importing phone contacts and CSV / .xlsx files on the Lists tab, behind a seeded licence. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class SoloImportsTest {
    /**
     * Launches no activity itself. start builds one, so each test chooses the launch intent and
     * starts it only after seeding.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both are assigned inside each test before the helpers use them. Reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity
    private lateinit var b: LocalBackend

    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) {
        // setup() takes the activity through create, start and resume, so the composition is
        // showing before the first tap.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * Overwrites any file with the same name left in the cache directory.
     */
    private fun file(name: String, text: String) = File(app.cacheDir, name).apply { writeText(text) }

    /**
     * Returns the new list's id. Its one customer's number, 0123456789, is the one later imports
     * find already on the phone.
     */
    private fun leads(): Long = b.lists.createList("Leads").also { b.lists.addCustomer(NewCustomer(it, "Ali", "0123456789")) }

    /**
     * first throws NoSuchElementException if no list has that name.
     */
    private fun customers(list: String) = b.lists.lists().first { it.name == list }.let { l -> b.lists.customers(l.id).customers }

    /** Answers the document picker with [f]. */
    private fun pick(f: File) {
        compose.tap("Import file")
        // The picker is launched from the click's handler, so the test waits until a request
        // appears before taking it.
        compose.waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    @Test fun contactsAreImportedIntoAList() {
        // Registered before the activity starts, so the app's queries under
        // ContactsContract.AUTHORITY reach PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        b = SoloSeed.seed()
        leads()
        start()
        compose.tap("Lists")
        compose.tap("Import contacts")
        // The app asks for the contacts; refused, it says so and can ask again.
        compose.tap("Allow contacts")
        // Checks that READ_CONTACTS alone was asked for, then hands the answer straight to the
        // activity's callback.
        fun answer(result: Int) = shadowOf(activity).lastRequestedPermission.let {
            assertEquals(listOf(Manifest.permission.READ_CONTACTS), it.requestedPermissions.toList())
            activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(result))
        }
        answer(PackageManager.PERMISSION_DENIED)
        compose.waitFor("The app may not read your contacts.")
        // Granted before the second answer, so a later permission check by the app agrees with the
        // granted result.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        compose.tap("Allow contacts")
        answer(PackageManager.PERMISSION_GRANTED)
        // Only contacts with a mobile; a number on the phone is marked.
        compose.waitFor("Already on the phone")
        // Three contacts are shown. The home-only contact is left out, and the contact with two
        // mobiles counts once.
        compose.waitFor("3 shown · 0 picked")
        compose.tap("Family")
        // The group row has id 7, and the membership row pairs contact 2 with it, so one contact
        // remains.
        compose.waitFor("1 shown · 0 picked")
        compose.tap("All")
        val search = compose.onNode(hasSetTextAction() and hasText("Search contacts"))
        search.performTextInput("amy")
        compose.waitFor("1 shown · 0 picked")
        compose.tap("Select all")
        search.performTextClearance()
        // Clearing the search keeps the pick made while filtered: 3 shown, 1 picked. The next
        // Select all picks all three.
        compose.waitFor("3 shown · 1 picked")
        compose.tap("Select all")
        compose.tap("Import 3 contacts")
        // The two-mobile contact's 012-345 6789 matches the seeded 0123456789, so it is skipped
        // and the other two are added.
        compose.waitFor("Added 2. Skipped: 1 already on the phone.")
        assertEquals(listOf("Ali", "Amy Lee", "Siti"), customers("Leads").map { "${it.name}" }.sorted())
    }

    @Test fun pickedCsvIsCheckedMappedAndImported() {
        b = SoloSeed.seed()
        start()
        compose.tap("Lists")
        // A refused file: an old Excel workbook.
        pick(File(app.cacheDir, "old.xls").apply { writeBytes(OLE + ByteArray(512)) })
        compose.waitFor(FileCheck.OLD_XLS_TITLE)
        compose.tap("OK")
        // Four data rows: two valid mobiles, one number written as 6.01987E+10, and one landline.
        // These give the two warnings awaited below.
        pick(file("people.csv", "Name,Phone,Product,Region\nAli,012-345 6789,TV,North\nSiti,6.01987E+10,Fridge,South\n" +
            "Bob,03-1234 5678,Fan,\nAmy,017-222 3333,Radio,East\n"))
        // The guessed columns and the preview, each row as the import will take it.
        compose.waitFor("Ali · 0123456789 · TV")
        compose.waitFor("Number shortened by Excel")
        compose.waitFor("Not a mobile number")
        // Notes are read from the Region column.
        compose.onAllNodes(hasText("Not in the file") and hasClickAction()).onLast().performClick()
        compose.tap("Region")
        compose.tap("Import 4 rows")
        // The new list takes the file name without its extension.
        compose.waitFor("Added 2 customers to 'people'.")
        compose.waitFor("Skipped 2 rows: Number shortened by Excel 1, Not a mobile number 1.")
        compose.tap("OK")
        compose.waitFor("2 customers from people.csv (4 rows)")
        val amy = customers("people").first { it.name == "Amy" }
        // customer is a suspend call. The East row's single history note holds its Region value.
        assertEquals(listOf("East"), runBlocking { b.customer(amy.id) }.history.map { it.note })
    }

    @Test fun stoppedImportAddsNothing() {
        b = SoloSeed.seed()
        start()
        compose.tap("Lists")
        // 20000 rows with numbers 01 followed by 10000000+i, for example 0110000001 for row 1.
        // This keeps the import running long enough to be stopped.
        pick(file("big.csv", "Name,Phone\n" + (1..20000).joinToString("") { "C$it,01${10000000 + it}\n" }))
        compose.tap("Import 20000 rows")
        // Graph.importing is already true right after the tap, so the stop below lands while the
        // import runs.
        assertTrue(Graph.importing)
        compose.tap("Stop import")
        // "Stop import" appears both on the screen and in the confirmation dialog. The ancestor
        // matcher clicks the dialog's button.
        compose.onNode(hasText("Stop import") and hasAnyAncestor(isDialog())).performClick()
        compose.waitFor("Import stopped. Nothing was added.")
        assertFalse(Graph.importing)
        // Not even the list named after the file is kept.
        assertEquals(0, b.lists.lists().size)
    }

    @Test fun sharedWorkbookGoesIntoAChosenList() {
        b = SoloSeed.seed()
        leads()
        val book = File(app.cacheDir, "book.xlsx")
        // Builds a minimal workbook: two sheets, Notes and Customers, and a rels file mapping r:id
        // s1 and s2 to sheet1.xml and sheet2.xml.
        ZipOutputStream(book.outputStream()).use { z ->
            fun put(name: String, xml: String) = z.run { putNextEntry(ZipEntry(name)); write(xml.toByteArray()) }
            // A value starting with a digit becomes a numeric cell, anything else an inline
            // string. An empty value would throw on v[0].
            fun cell(v: String) = if (v[0].isDigit()) "<c><v>$v</v></c>" else "<c t=\"inlineStr\"><is><t>$v</t></is></c>"
            // Each row carries an explicit r number. Sheet 2 skips row 4, which the import counts
            // as an empty row among its 4 data rows.
            fun sheet(vararg rows: Pair<Int, List<String>>) = "<worksheet xmlns=\"$MAIN\"><sheetData>" +
                rows.joinToString("") { (r, cells) -> "<row r=\"$r\">" + cells.joinToString("") { cell(it) } + "</row>" } + "</sheetData></worksheet>"
            put("xl/workbook.xml", "<workbook xmlns=\"$MAIN\" xmlns:r=\"$REL\"><sheets><sheet name=\"Notes\" sheetId=\"1\" r:id=\"s1\"/>" +
                "<sheet name=\"Customers\" sheetId=\"2\" r:id=\"s2\"/></sheets></workbook>")
            put("xl/_rels/workbook.xml.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">" +
                (1..2).joinToString("") { "<Relationship Id=\"s$it\" Type=\"$REL/worksheet\" Target=\"worksheets/sheet$it.xml\"/>" } + "</Relationships>")
            put("xl/worksheets/sheet1.xml", sheet(1 to listOf("hello")))
            put("xl/worksheets/sheet2.xml", sheet(1 to listOf("Name", "Mobile"), 2 to listOf("Ali Tan", "60123456789"),
                3 to listOf("Zara", "017-111 2222"), 5 to listOf("Kim", "12345")))
        }
        // An ACTION_SEND launch with the file in EXTRA_STREAM and the xlsx MIME type goes through
        // the share path instead of the picker.
        start(Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java).setType(XLSX)
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(book)))
        compose.waitFor("This file has several sheets.")
        // The sheet's choice text holds more than the name, so it is matched by substring.
        compose.tap("Customers", substring = true)
        compose.tap("Leads")
        compose.tap("Import 4 rows")
        compose.waitFor("Added 1 customer to 'Leads'.")
        // 60123456789 matches the seeded 0123456789, so that row is added to the existing customer
        // instead of creating one.
        compose.waitFor("1 row has a number already on the phone: added to that customer.")
        compose.waitFor("Skipped 2 rows: Empty row 1, Not a mobile number 1.")
        compose.tap("OK")
        compose.waitFor("1 customer from book.xlsx (4 rows)")
        // The existing customer keeps its name; the row's "Ali Tan" does not replace it.
        assertEquals(listOf("Ali", "Zara"), customers("Leads").map { "${it.name}" }.sorted())
    }

    private companion object {
        val OLE = byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte())
        const val MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
        const val REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
        const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    }
}

/** The phone's contacts, as the contacts provider gives them to ContactsReader. */
class PhoneContacts : ContentProvider() {
    /**
     * TYPE_MOBILE and TYPE_HOME mark each number row's kind; only rows typed mobile are shown in
     * the import list.
     */
    private val phone = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
    private val home = ContactsContract.CommonDataKinds.Phone.TYPE_HOME

    /**
     * Rows are chosen by uri.path alone. The selection, arguments and sort are ignored, and any
     * path other than the two named returns the single membership row.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(projection).apply {
            when (uri.path) {
                "/data/phones" -> listOf(
                    arrayOf(1, " Ali  Baba ", "012-345 6789", phone, 1), arrayOf(1, " Ali  Baba ", "017-999 0000", phone, 0),
                    arrayOf(2, "Siti", "+60 19-876 5432", phone, 0), arrayOf(3, "Zed", "03-1234 5678", home, 0),
                    arrayOf(4, "Amy Lee", "0172223333", phone, 0),
                )
                "/groups" -> listOf(arrayOf(7, "Family", null))
                else -> listOf(arrayOf(2, 7))
            }.forEach { addRow(it) }
        }

    /**
     * The writes do nothing: inserts return null, and deletes and updates report 0 rows.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
