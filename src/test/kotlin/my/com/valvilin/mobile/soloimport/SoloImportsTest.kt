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
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.MainActivity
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

/** J19 and J20: importing phone contacts and CSV / .xlsx files on the Lists tab, behind a seeded licence. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class SoloImportsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var b: LocalBackend

    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) {
        ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
    }

    private fun file(name: String, text: String) = File(app.cacheDir, name).apply { writeText(text) }

    private fun leads(): Long = b.lists.createList("Leads").also { b.lists.addCustomer(NewCustomer(it, "Ali", "0123456789")) }

    private fun customers(list: String) = b.lists.lists().first { it.name == list }.let { l -> b.lists.customers(l.id).customers }

    /** Answers the document picker with [f]. */
    private fun pick(f: File) {
        compose.tap("Import file")
        compose.waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    @Test fun contactsAreImportedIntoAList() {
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        b = SoloSeed.seed()
        leads()
        start()
        compose.tap("Lists")
        compose.tap("Import contacts")
        // The app asks for the contacts; refused, it says so and can ask again.
        compose.tap("Allow contacts")
        fun answer(result: Int) = shadowOf(activity).lastRequestedPermission.let {
            assertEquals(listOf(Manifest.permission.READ_CONTACTS), it.requestedPermissions.toList())
            activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(result))
        }
        answer(PackageManager.PERMISSION_DENIED)
        compose.waitFor("The app may not read your contacts.")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        compose.tap("Allow contacts")
        answer(PackageManager.PERMISSION_GRANTED)
        // Only contacts with a mobile; a number on the phone is marked.
        Thread.sleep(2000); compose.waitForIdle(); println("TREE " + compose.onRoot().printToString())
        compose.waitFor("Already on the phone")
        compose.waitFor("3 shown · 0 picked")
        compose.tap("Family")
        compose.waitFor("1 shown · 0 picked")
        compose.tap("All")
        val search = compose.onNode(hasSetTextAction() and hasText("Search contacts"))
        search.performTextInput("amy")
        compose.waitFor("1 shown · 0 picked")
        compose.tap("Select all")
        search.performTextClearance()
        compose.waitFor("3 shown · 1 picked")
        compose.tap("Select all")
        compose.tap("Import 3 contacts")
        compose.waitFor("Added 2. Skipped: 1 already on the phone.")
        assertEquals(listOf("Ali", "Amy Lee", "Siti"), customers("Leads").map { "${it.name}" }.sorted())
    }
}

/** The phone's contacts, as the contacts provider gives them to ContactsReader. */
class PhoneContacts : ContentProvider() {
    private val phone = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
    private val home = ContactsContract.CommonDataKinds.Phone.TYPE_HOME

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

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
