/*
 * Shared base for Team-mode UI tests. start() builds a TeamServer from the seed text and points
 * Graph at it in Team mode, then installs a synchronous test WorkManager, grants the call
 * permissions, registers the in-memory call log, signs agent aina in and launches MainActivity, in
 * that order. Tests then drive the screen through see, gone, click and clickInDialog, which wait
 * up to 8 s. pass, callState and endCall move the looper clock and the shadow telephony.
 */
package my.com.valvilin.mobile.team

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.provider.CallLog.Calls
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.MainActivity
import my.com.valvilin.mobile.data.AccountMode
import my.com.valvilin.mobile.data.LoginId
import org.junit.After
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.TeamServer

/**
 * The Team app against stubs/server, with the phone's shadows: agent aina signed in, MainActivity
 * started, the screen read and pressed through Compose.
 */
abstract class TeamHome {
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Set for each test in start(). end() checks isInitialized, so a test that never called
     * start() does not fail there.
     */
    lateinit var server: TeamServer
    private var scenario: ActivityScenario<MainActivity>? = null

    /** The seed with a countdown of [autoNext] seconds, [edit] applied. */
    fun seed(autoNext: Int = 0, edit: (String) -> String = { it }) =
        edit(File("stubs/server/seed.json").readText().replace("\"auto_next_seconds\": 10", "\"auto_next_seconds\": $autoNext"))

    /** The seed's text with only the lead [id]. */
    fun onlyLead(seed: String, id: Long): String {
        val o = Json.parseToJsonElement(seed).jsonObject
        // Replaces "leads" with the matching elements and keeps every other key. An unknown id
        // leaves an empty array, and a seed without leads throws.
        return JsonObject(o + ("leads" to JsonArray(o["leads"]!!.jsonArray.filter { it.jsonObject["id"]!!.jsonPrimitive.long == id }))).toString()
    }

    /**
     * Sign-in comes after the addresses are set and before the launch, so the activity opens
     * already signed in. A given now replaces the server's clock.
     */
    fun start(seed: String = seed(), now: (() -> Long)? = null, grant: Boolean = true, open: Boolean = true) {
        my.com.valvilin.mobile.solo.SoloSeed.freshViewModels()
        server = TeamServer(seed).also { s -> now?.let { s.now = it } }.start()
        server.accessSeconds = 10L * 24 * 3600
        Graph.setAddresses(server.url)
        Graph.setMode(AccountMode.TEAM)
        // SynchronousExecutor runs work on the calling thread, so queued work completes inside the
        // test once its constraints are met.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
        // Routes the app's CallLog queries and deletes to CallLogStandIn's in-memory table.
        Robolectric.setupContentProvider(CallLogStandIn::class.java, CallLog.AUTHORITY)
        runBlocking { Graph.repo.signIn(LoginId.of("example", "aina")!!, "aina-calls-2024") }
        if (open) launch()
    }

    /** A new start of the screen (a new view model, as after the app was closed). */
    fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Presses the phone's Back button; true when that closes the screen. */
    fun back(): Boolean {
        var closed = false
        // isFinishing is read right after the press, inside onActivity, so it shows whether the
        // back handler finished the activity.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed(); closed = it.isFinishing }
        return closed
    }

    @After fun end() {
        scenario?.close()
        if (::server.isInitialized) server.stop()
    }

    /**
     * Matches case-insensitive substrings in the unmerged tree. On timeout, the semantics tree is
     * printed before the error is rethrown.
     */
    fun see(text: String) = try {
        compose.waitUntil(8_000) { nodes(hasText(text, substring = true, ignoreCase = true)).isNotEmpty() }
    } catch (e: Throwable) {
        dump()
        throw e
    }
    fun gone(text: String) = compose.waitUntil(8_000) { nodes(hasText(text, substring = true, ignoreCase = true)).isEmpty() }
    fun nodes(m: SemanticsMatcher) = compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes()
    fun has(text: String) = nodes(hasText(text, substring = true, ignoreCase = true)).isNotEmpty()

    fun click(text: String) {
        see(text)
        // The click needs exactly one node with the exact text and a click action, which is
        // stricter than see's substring wait. runCatching lets the click go ahead when scrolling
        // fails, as for a node with no scrollable parent.
        compose.onNode(hasText(text) and hasClickAction()).also { runCatching { it.performScrollTo() } }.performClick()
    }

    /** Presses [text] inside the dialog. */
    fun clickInDialog(text: String) {
        see(text)
        // Limiting the match to nodes under a dialog tells a dialog button apart from a button
        // with the same label behind it, such as Pause.
        compose.onNode(hasText(text, substring = true) and hasAnyAncestor(isDialog()) and hasClickAction()).performClick()
    }

    /** Lets [seconds] pass on the main thread (countdowns, the call monitor's ticker). */
    fun pass(seconds: Long) {
        // idleFor advances the main looper's clock and runs the posts that fall due, so a 10 s
        // countdown fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        compose.waitForIdle()
    }

    /** The customer's phone: the call goes off-hook, ends after [seconds] of talk, and is in the call log. */
    fun endCall(seconds: Int) {
        // A call must already have been placed. schemeSpecificPart turns tel:0123456781 into
        // 0123456781.
        val number = shadowOf(app.getSystemService(TelecomManager::class.java)).lastOutgoingCall.address.schemeSpecificPart
        // Off-hook, then a log row, then idle, as a real call goes, so the row exists when the app
        // sees the call end. pass(3) lets the app's follow-up work run.
        callState(TelephonyManager.CALL_STATE_OFFHOOK)
        app.contentResolver.insert(Calls.CONTENT_URI, ContentValues().apply {
            put(Calls.NUMBER, number); put(Calls.DURATION, seconds); put(Calls.DATE, System.currentTimeMillis()); put(Calls.TYPE, Calls.OUTGOING_TYPE)
        })
        callState(TelephonyManager.CALL_STATE_IDLE)
        pass(3)
    }

    fun callState(state: Int) {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(state)
        compose.waitForIdle()
    }

    /** A call log the test writes to, as the phone's would be. */
    class CallLogStandIn : ContentProvider() {
        /**
         * SQLiteDatabase.create(null) makes an in-memory database that lives as long as this
         * provider instance.
         */
        private val db = SQLiteDatabase.create(null).apply {
            execSQL("create table calls (_id integer primary key, number text, duration integer, date integer, type integer)")
        }
        override fun onCreate() = true
        /**
         * The Uri is ignored: every call goes to the calls table, and update changes nothing.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = db.query("calls", p, s, a, null, null, o)
        override fun insert(u: Uri, v: ContentValues?): Uri? = Uri.withAppendedPath(u, db.insert("calls", null, v).toString())
        override fun delete(u: Uri, s: String?, a: Array<String>?) = db.delete("calls", s, a)
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun getType(u: Uri): String? = null
    }

    fun dump() = println(compose.onRoot(useUnmergedTree = true).printToString())
}
