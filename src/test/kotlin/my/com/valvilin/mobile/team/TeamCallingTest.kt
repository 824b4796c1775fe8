package my.com.valvilin.mobile.team

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_CALL_LOG
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.provider.CallLog
import android.provider.CallLog.Calls
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.data.appJson
import my.com.valvilin.mobile.local.Outbox
import my.com.valvilin.mobile.local.PhoneDb
import my.com.valvilin.mobile.local.SavePayload
import my.com.valvilin.mobile.rules.WhatsAppChoice
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import java.time.OffsetDateTime
import my.com.valvilin.mobile.calling.CallingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Team calling through MainActivity's Home against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class TeamCallingTest : TeamHome() {
    private fun at(time: String) = OffsetDateTime.parse("2024-06-03T$time+08:00").toInstant().toEpochMilli()
    private val service = ComponentName(app, CallingService::class.java)

    /** Clock in as the calling hours allow, the refusal shown; Clock out; the calling service follows. */
    @Test fun clockInAndOut() {
        var now = at("08:59:00")
        start(seed { it.replace("\"call_start\": \"00:00\", \"call_end\": \"24:00\"", "\"call_start\": \"09:00\", \"call_end\": \"17:00\"") }, { now })
        see("Not clocked in")
        see("Calling hours are 09:00–17:00.")
        compose.onNode(hasText("Clock in") and hasClickAction()).assertIsNotEnabled()

        now = at("09:01:00")
        Graph.cameToFront()
        gone("Calling hours are")
        compose.onNode(hasText("Clock in") and hasClickAction()).assertIsEnabled()
        click("Clock in")
        see("Clocked in since")
        see("Paused")
        assertEquals(service, shadowOf(app).nextStartedService.component)

        click("Clock out")
        see("Not clocked in")
        assertEquals(service, shadowOf(app).nextStoppedService.component)

        now = at("17:30:00")
        click("Clock in")
        see("Calling hours are 09:00–17:00.")
        see("Not clocked in")
    }

    /** Pause asks why (a note where the reason needs one); Start calling goes on with the next customer. */
    @Test fun pauseAndStartCalling() {
        start()
        click("Clock in")
        click("Start calling")
        see("Nurul Huda")
        click("Pause")
        see("Pause: why?")
        clickInDialog("Other")
        compose.onNode(hasText("Pause") and hasAnyAncestor(isDialog()) and hasClickAction()).assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Doctor")
        clickInDialog("Pause")
        see("Paused")
        gone("Nurul Huda")
        assertTrue(runBlocking { Graph.repo.session() }.status.paused)
        click("Start calling")
        see("Nurul Huda")
        see("Calling")
    }

    /** The offer counts down and calls at zero; an open call is resumed on the phone or at its result; no lead waits, Check again now asks again. */
    @Test fun nextLeadCountdownOpenCallAndWaiting() {
        start(onlyLead(seed(autoNext = 10), 101))
        click("Clock in")
        click("Start calling")
        see("Siti Aminah")
        see("Calling in 10 s")
        pass(4)
        gone("Calling in 10 s")
        see("Calling in")
        pass(7)
        see("On the phone")
        assertEquals("tel:0123456781", shadowOf(app.getSystemService(TelecomManager::class.java)).lastOutgoingCall.address.toString())

        callState(TelephonyManager.CALL_STATE_OFFHOOK)
        launch()                                    // the app comes back during the call
        see("On the phone")
        endCall(20)
        see("Call ended · Talk time 0:20")
        launch()                                    // and again after it, before the result
        see("Call ended")
        click("No answer")
        click("Save result")
        see("No customers to call right now.")
        server.now = { System.currentTimeMillis() + 61 * 60_000L }
        click("Check again now")
        see("Siti Aminah")
    }

    /** Call now asks for the permissions and the SIM, dials on it, and the call's end takes its talk time and removes it from the log. */
    @Test fun callNowPermissionsSimAndCallEnd() {
        start(seed { it.replace("\"remove_call_log\": false", "\"remove_call_log\": true") }, grant = false)
        click("Clock in")
        click("Start calling")
        click("Call now")
        see("Permission needed")
        shadowOf(app).grantPermissions(CALL_PHONE, READ_PHONE_STATE, READ_CALL_LOG, WRITE_CALL_LOG)
        val telecom = app.getSystemService(TelecomManager::class.java)!!
        val handles = listOf("Maxis", "Digi").map { name ->
            PhoneAccountHandle(ComponentName(app, CallingService::class.java), name).also {
                telecom.registerPhoneAccount(PhoneAccount.builder(it, name).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build())
            }
        }
        clickInDialog("Open settings")              // back from settings with the permissions given
        see("Which SIM for work calls?")
        clickInDialog("SIM 2")
        see("On the phone")
        val call = shadowOf(telecom).lastOutgoingCall
        assertEquals("tel:0134440004", call.address.toString())
        assertEquals(handles[1], call.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle::class.java))
        assertEquals(1, Graph.store.simSlot())

        endCall(42)
        see("Talk time 0:42")
        assertEquals(0, app.contentResolver.query(Calls.CONTENT_URI, null, null, null, null)!!.use { it.count })
        click("Save result")
        see("Pick a result.")
    }

    /** The result form's rules, a callback saved and the next customer; a WhatsApp result opens the chat in the WhatsApp picked. */
    @Test fun saveResultCallbackAndWhatsApp() {
        start()
        listOf(WhatsAppChoice.CONSUMER, WhatsAppChoice.BUSINESS).forEach { p ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = p })
        }
        click("Clock in")
        click("Start calling")
        click("Call now")
        see("On the phone")
        endCall(0)                                  // not answered: no talk, "No answer" preset
        see("No talk")
        compose.onNode(isSelectable() and hasAnySibling(hasText("No answer")), useUnmergedTree = true).assertIsSelected()
        click("Sale")
        click("Save result")
        see("Plan is required for this result")
        click("Call back later")
        click("In 1 hour")
        click("Save result")
        see("Siti Aminah")

        click("Call now")
        see("On the phone")
        endCall(0)
        click("Send on WhatsApp")
        click("Save result")
        see("Open the chat in")
        clickInDialog("WhatsApp Business")
        see("Paused")                               // the server takes the agent off the phone to send it
        val chat = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW && it.`package` != null }
        assertEquals(WhatsAppChoice.BUSINESS, chat.`package`)
        assertTrue(chat.dataString!!.startsWith("https://api.whatsapp.com/send?phone=60123456781&text=Hai%20Siti"))
        assertEquals(WhatsAppChoice.BUSINESS, Graph.store.whatsappApp())
    }

    /**
     * Without signal the result waits on the phone; OutboxWorker sends it, the server refuses
     * it (the callback time has passed), and Needs your attention offers Try again and Enter the
     * result again.
     */
    @Test fun queuedResultRefusedNeedsAttention() {
        start()
        click("Clock in")
        click("Start calling")
        click("Call now")
        see("On the phone")
        endCall(0)
        see("No talk")
        server.stop()
        click("Call back later")
        click("In 1 hour")
        click("Save result")
        see("No signal. Calling needs the internet.")
        assertEquals(1, Graph.outbox.pendingCount())
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("outbox").get().single()

        server.now = { System.currentTimeMillis() + 2 * 3600_000L }
        server.start()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        see("Needs your attention")
        see("Nurul Huda · Call back later")
        see("Pick a callback time in the future")
        click("Try again")
        see("Pick a callback time in the future")
        click("Enter the result again")
        gone("Needs your attention")
        see("Call ended")
        click("No answer")
        click("Save result")
        see("Siti Aminah")
        assertEquals(0, Graph.outbox.pendingCount())
    }

    /** A result queued for more than a day (never sent) needs attention too. */
    @Test fun resultWaitingADayNeedsAttention() {
        start()
        see("Not clocked in")
        server.stop()
        val payload = appJson.encodeToString(SavePayload.serializer(), SavePayload("sale", customer = "Tan Wei Ming", resultLabel = "Sale"))
        Outbox(PhoneDb.open(app, Graph.store.dbKey())) { System.currentTimeMillis() - 2 * Outbox.DAY_MS }.add(Outbox.SAVE_RESULT, "c-1", payload)
        // The app's own refresh at start may land after this one: ask until the item shows.
        compose.waitUntil(8_000) { runBlocking { Graph.refreshQueue() }; nodes(hasText("Tan Wei Ming · Sale")).isNotEmpty() }
        see("Not sent since")
        click("Try again")                          // still no signal: it stays
        pass(1)
        see("Not sent since")
        assertEquals(1, Graph.outbox.attention().size)
    }
}
