/*
 * Drives the app's Backup pages through Compose UI on Robolectric, and every test starts on Home's
 * backup page for a seeded Solo file with one list of two customers. The helpers wait for an
 * enabled node before clicking or typing, read the recovery code off the screen by its pattern,
 * and answer the system document picker with a local file served by the shadow content resolver.
 * The tests cover setting up and changing the passphrase and recovery code, file backup and
 * restore with the wrong-try lockout, and Google Drive linking against a local Drive server. They
 * also cover the daily worker waiting on the licence check, and the saved and shared upgrade file.
 */
package my.com.valvilin.mobile.backupjobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import my.com.valvilin.mobile.DriveBackupWorker
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.MainActivity
import my.com.valvilin.mobile.backup.BackupLocks
import my.com.valvilin.mobile.backup.UpgradeFile.Customer
import my.com.valvilin.mobile.backup.DriveLink
import my.com.valvilin.mobile.backup.UpgradeFile
import my.com.valvilin.mobile.local.NewCustomer
import my.com.valvilin.mobile.local.SoloDb
import my.com.valvilin.mobile.solo.SoloSeed
import my.com.valvilin.mobile.solo.SoloSeed.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.drive.DriveServer
import stubs.server.TeamServer

/** Backups and the upgrade file, through the app: Home's "Manage backup" opens the Backup pages of the seeded Solo file. */
@RunWith(RobolectricTestRunner::class)
class BackupJobsTest {
    /**
     * An empty compose rule is used because the content comes from MainActivity launched through
     * ActivityScenario, not from setContent in the test.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * A local Drive server is started for each test instance; its url is handed to Graph in
     * start() and the server is stopped in end().
     */
    private val drive = DriveServer().start()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * A getter, so every use asks WorkManager for the instance that start() initialised for tests.
     */
    private val work get() = WorkManager.getInstance(app)

    @Before fun start() {
        // WorkManager must be initialised for tests before the activity launches; the synchronous
        // executor runs its work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val solo = SoloSeed.seed()
        // Keeps the stored server address but sends Drive calls to the local Drive server.
        Graph.setAddresses(Graph.store.server(), "", drive.url)
        val list = solo.lists.createList("Leads")
        solo.lists.addCustomer(NewCustomer(list, "Ali", "0123456789"))
        solo.lists.addCustomer(NewCustomer(list, "Siti", "0198765432"))
        // Both customers are added before launch, so the backup messages read "2 customers, 1
        // list"; every test then begins once the Backup page shows its "Restore a backup" button.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click("Manage backup")
        compose.waitFor("Restore a backup")
    }

    @After fun end() {
        scenario.close()
        drive.stop()
    }

    /** Clicks [text] once it can be clicked (slow steps disable the page's buttons and fields). */
    private fun click(text: String) = ready(hasText(text) and hasClickAction()).performClick()

    /**
     * performTextReplacement replaces the whole field, so typing again into the same field
     * overwrites the earlier try instead of appending to it.
     */
    private fun type(label: String, text: String) = ready(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /**
     * Waits up to 60 seconds for at least one enabled match, then takes the first one; the scroll
     * is wrapped in runCatching because a node outside a scrollable container can't be scrolled
     * to, and that must not fail the step.
     */
    private fun ready(m: SemanticsMatcher) = (m and isEnabled()).let { e ->
        compose.waitUntil(60_000) { compose.onAllNodes(e).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(e).onFirst().apply { runCatching { performScrollTo() } }
    }

    /**
     * On timeout the whole semantics tree is printed before the error is rethrown, so a failed
     * wait shows what the screen held.
     */
    private fun see(text: String) = try { compose.waitFor(text, 60_000) } catch (e: Throwable) { println(compose.onRoot().printToString()); throw e }

    /**
     * Finds the first node with a text entry matching CODE and returns that node's first text
     * entry.
     */
    private fun shownCode(): String = compose.onAllNodes(SemanticsMatcher("a recovery code") { n ->
        n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.any { CODE.matches(it.text) } == true
    }).onFirst().fetchSemanticsNode().config[SemanticsProperties.Text].first().text

    private fun setUp(passphrase: String): String {
        click("Set up backups")
        type("New passphrase", passphrase)
        type("New passphrase again", passphrase)
        click("Set up backups")
        see("Your recovery code")
        return shownCode().also { click("I saved the code") }
    }

    /** Answers the picker the screen just started with a document that is [file]. */
    private fun pickerGives(file: File) = scenario.onActivity {
        // The same uri is registered for writing and for reading, so this helper answers both save
        // pickers and open pickers.
        val uri = Uri.parse("content://picked/" + file.name)
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // Takes the activity-for-result the screen started from the shadow's queue and delivers
        // RESULT_OK with the uri to it; this needs a started activity to be waiting.
        val started = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * The current Solo target's account, which is the key for reading stored backup keys, the
     * Drive link and the last backup.
     */
    private fun account() = Graph.soloTarget()!!.account

    @Test fun setUpNewCodeAndChangePassphrase() {
        click("Set up backups")
        type("New passphrase", "short")
        type("New passphrase again", "short")
        click("Set up backups")
        // The checks come in order: a too-short passphrase is refused first, then two passphrases
        // that differ, and only then is the recovery code shown.
        see("Use at least 10 characters.")
        type("New passphrase", "blue harbour 42")
        type("New passphrase again", "blue harbour 43")
        click("Set up backups")
        see("The two passphrases are not the same.")
        type("New passphrase again", "blue harbour 42")
        click("Set up backups")
        see("Your recovery code")
        // Until the code is confirmed nothing is stored for the account.
        assertNull("stored only once the code is kept", Graph.store.backupKeys(account()))
        click("I saved the code")
        see("Backups are set up.")
        val first = Graph.store.backupKeys(account())!!

        click("Make a new recovery code")
        type("Backup passphrase", "blue harbour 41")
        click("Make a new code")
        // A wrong backup passphrase is refused before any new code is made.
        see("That isn't your backup passphrase.")
        type("Backup passphrase", "blue harbour 42")
        click("Make a new code")
        see("Your new recovery code")
        val code = shownCode()
        click("I saved the code")
        see("New recovery code saved.")
        val second = Graph.store.backupKeys(account())!!
        // A new code gives a new key, and the lock named "code" opens that key with the code read
        // off the screen.
        assertTrue(!second.key.contentEquals(first.key))
        assertTrue(BackupLocks.open(second.locks, "code", code)!!.contentEquals(second.key))

        click("Change the passphrase")
        click("I forgot it: use my recovery code")
        // The reversed code is refused, while the lowercased one below is accepted, so letter case
        // doesn't matter to the code check.
        type("Recovery code", code.reversed())
        type("New passphrase", "green valley 77")
        type("New passphrase again", "green valley 77")
        click("Change passphrase")
        see("That isn't your recovery code.")
        type("Recovery code", code.lowercase())
        click("Change passphrase")
        see("Your new recovery code")
        click("I saved the code")
        see("New passphrase saved.")
        val third = Graph.store.backupKeys(account())!!
        // After the change only the new passphrase opens the key; the old one gives null.
        assertTrue(BackupLocks.open(third.locks, "passphrase", "green valley 77")!!.contentEquals(third.key))
        assertNull(BackupLocks.open(third.locks, "passphrase", "blue harbour 42"))

        // With the data not open, Solo Home's "Manage your online backup" opens the stored account's Backup page.
        scenario.close()
        // Replacing the database file with a directory makes the Solo file unopenable, which sends
        // the app to its cannot-open page.
        Graph.closeLocalFile()
        app.getDatabasePath(SoloDb.fileName(SoloSeed.LICENCE)).run { delete(); mkdirs() }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        see("Your Solo data can't be opened on this phone.")
        click("Manage your online backup")
        // No backup was saved in this test, so the page shows none, while the code options stay
        // available.
        see("No backup saved yet.")
        see("Make a new recovery code")
    }

    @Test fun backUpToAFileAndRestoreItWithTheCode() {
        val code = setUp("blue harbour 42")
        val file = File(app.cacheDir, "picked.azbackup")
        click("Save backup to…")
        pickerGives(file)
        // The counts come from the seed: two customers in one list.
        see("Backup saved: 2 customers, 1 list.")
        // A backup made through the picker is recorded with the place "file".
        assertEquals("file", Graph.store.lastBackup(account())!!.where)

        // A third customer is added after saving, so the restore page shows 3 on the phone against
        // the backup's 2.
        Graph.soloBackend!!.lists.addCustomer(NewCustomer(Graph.soloBackend!!.lists.lists().first().id, "Extra", "0111111111"))
        click("Restore a backup")
        click("Choose the backup file")
        pickerGives(file)
        see("On this phone now: 3 customers")
        // Five wrong passphrases start a 30-second wait, and during it even the right passphrase
        // is turned away.
        repeat(5) {
            type("Backup passphrase", "wrong passphrase $it")
            click("Unlock")
        }
        see("Too many wrong tries: wait 30 seconds.")
        type("Backup passphrase", "blue harbour 42")
        click("Unlock")
        see("Too many wrong tries. Try again in")

        // After choosing the file again, the recovery code path still unlocks the backup.
        click("Choose another backup")
        click("Choose the backup file")
        pickerGives(file)
        click("Use my recovery code")
        type("Recovery code", code)
        click("Unlock")
        click("Restore this backup")
        see("Restored: 2 customers, 1 list, 0 calls.")
        // The extra customer is gone: the phone now holds the backup's 2.
        assertEquals(2, Graph.soloBackend!!.backupCounts().customers)
        // Opened by the code, the passphrase keys are gone: a new passphrase is asked for.
        assertNull(Graph.store.backupKeys(account()))
        click("Choose a new passphrase")
        see("Your backup was opened with the recovery code.")
    }

    @Test fun googleDriveConnectBackUpRestoreAndDisconnect() {
        setUp("blue harbour 42")
        click("Connect Google Drive")
        see("Google Drive connected. Backed up: 2 customers, 1 list.")
        assertEquals(DriveLink.ON, Graph.store.driveLink(account()))
        // The one job under the unique name "drive-backup"; single() fails if there is none or
        // more than one.
        fun daily() = work.getWorkInfosForUniqueWork("drive-backup").get().single()
        // Daily Drive backups require an unmetered network until the mobile data switch is turned
        // on, which changes the requirement to any connection.
        assertEquals(NetworkType.UNMETERED, daily().constraints.requiredNetworkType)
        click("Back up on mobile data too")
        compose.waitUntil { daily().constraints.requiredNetworkType == NetworkType.CONNECTED }

        // Connecting already made one copy, so three more give four in all.
        repeat(3) {
            click("Back up to Google Drive now")
            see("Backed up: 2 customers")
        }
        // Four copies made: DriveKeep keeps the newest three, the oldest goes to the bin.
        val copies = drive.files().filter { it.bytes != null }
        assertEquals(listOf(true, false, false, false), copies.map { it.trashed })
        assertEquals("drive", Graph.store.lastBackup(account())!!.where)

        Graph.soloBackend!!.lists.addCustomer(NewCustomer(Graph.soloBackend!!.lists.lists().first().id, "Extra", "0111111111"))
        click("Restore a backup")
        click("Find my backups in Google Drive")
        // Waits for exactly three listed copies, the ones not in the bin, and restores the first.
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("· 2 customers · 1 list", substring = true) and hasClickAction()).fetchSemanticsNodes().size == 3 }
        compose.onAllNodes(hasText("· 2 customers · 1 list", substring = true) and hasClickAction()).onFirst().performClick()
        type("Backup passphrase", "blue harbour 42")
        click("Unlock")
        click("Restore this backup")
        see("Restored: 2 customers, 1 list, 0 calls.")
        click("OK")
        assertEquals(2, Graph.soloBackend!!.backupCounts().customers)

        // Google took the access away: the link pauses until Drive is connected again.
        click("Manage backup")
        // The token the app stored when connecting; adding it to the server's revoked set makes
        // the next upload fail as if access had been withdrawn.
        val token = app.getSharedPreferences("gms-stand-in", 0).getString("token", null)!!
        drive.revoked += token
        click("Back up to Google Drive now")
        see("Google Drive needs you to connect again.")
        assertEquals(DriveLink.PAUSED, Graph.store.driveLink(account()))
        // Clearing the revoked set lets the reconnect and its backup succeed.
        drive.revoked.clear()
        click("Connect Google Drive again")
        see("Google Drive connected. Backed up")

        click("Disconnect Google Drive")
        see("Google Drive disconnected.")
        assertEquals(DriveLink.OFF, Graph.store.driveLink(account()))
        // Disconnecting cancels the daily job and removes the stored token.
        assertEquals(WorkInfo.State.CANCELLED, daily().state)
        assertNull(app.getSharedPreferences("gms-stand-in", 0).getString("token", null))
    }

    /** The daily backup stays behind the licence check: offline it retries, refused it ends, and no copy is made. */
    @Test fun dailyWorkerWaitsForTheLicenceCheck() = runBlocking {
        // Keys and a Drive link are stored directly, so the only thing the worker still lacks is a
        // licence check.
        Graph.store.saveBackupKeys(account(), BackupLocks.setUp("blue harbour 42").keys)
        Graph.store.saveDriveLink(account(), DriveLink.ON)
        val worker = TestListenableWorkerBuilder<DriveBackupWorker>(app).build()
        // Before any team server answers, the worker asks to be run again.
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
        val server = TeamServer().start()
        try {
            // Once a team server answers, the worker ends with success; the empty Drive file list
            // below shows that no upload happened.
            Graph.setAddresses(server.url, "", drive.url)
            assertEquals(ListenableWorker.Result.success(), worker.doWork())
        } finally {
            server.stop()
        }
        assertTrue(drive.files().isEmpty())
    }

    @Test fun upgradeFileSavedAndShared() {
        click("Make the file")
        type("Passphrase", "team move 2025")
        type("Passphrase again", "team move 2024")
        click("Save the file to…")
        see("The two passphrases are not the same.")
        type("Passphrase again", "team move 2025")
        click("Save the file to…")
        val file = File(app.cacheDir, "picked.azupgrade")
        // Waits until the activity has started the picker; peek leaves the request in the queue
        // for pickerGives to take.
        compose.waitUntil(60_000) { scenario.let { s -> var n = false; s.onActivity { n = shadowOf(it).peekNextStartedActivityForResult() != null }; n } }
        pickerGives(file)
        see("Exported: 1 list, 2 customers")
        // The saved file opens with the passphrase that was typed and holds both seeded customers.
        val items = file.inputStream().use { UpgradeFile.open(it).read("team move 2025") }
        assertEquals(listOf("Ali", "Siti"), items.filterIsInstance<Customer>().map { it.name!! }.sorted())

        click("Share…")
        see("Choose who to send it to.")
        scenario.onActivity {
            // The share chooser wraps the real send intent in EXTRA_INTENT, and that intent's
            // stream uri points at the app's exports provider.
            val sent = shadowOf(it).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals("my.com.valvilin.mobile.exports", uri.authority)
            // The file behind the shared uri, under Graph.exportDir(), must read back to as many
            // items as the saved file.
            val shared = File(Graph.exportDir(), uri.lastPathSegment!!).inputStream().use { s -> UpgradeFile.open(s).read("team move 2025") }
            assertEquals(items.size, shared.size)
        }
    }

    private companion object {
        /**
         * Six groups of four digits or capital letters joined by dashes; shownCode uses it to find
         * the recovery code on screen.
         */
        val CODE = Regex("[0-9A-Z]{4}(-[0-9A-Z]{4}){5}")
    }
}
