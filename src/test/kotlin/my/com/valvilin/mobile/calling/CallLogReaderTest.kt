/*
 * Tests CallLogReader and CallMonitor against a call-log content provider registered under
 * CallLog.AUTHORITY. The first test fills the log with rows around a placed-call time, then checks
 * which row talkSeconds picks and which row remove deletes. The second test takes the shadow
 * TelephonyManager through one call, then starts watching a second call before the first call's
 * log lookup has finished.
 */
package my.com.valvilin.mobile.calling

import android.content.ContentValues
import android.os.Looper
import android.provider.CallLog
import android.provider.CallLog.Calls
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import my.com.valvilin.mobile.team.TeamHome
import org.robolectric.RobolectricTestRunner

/** Talk time and removal of the placed call, through a call-log provider registered in the test. */
@RunWith(RobolectricTestRunner::class)
class CallLogReaderTest {
    @Test fun readsAndRemovesTheEntryOfThePlacedCall() = runBlocking {
        Robolectric.setupContentProvider(TeamHome.CallLogStandIn::class.java, CallLog.AUTHORITY)
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        fun add(number: String, seconds: Int, at: Long, type: Int = Calls.OUTGOING_TYPE) {
            ctx.contentResolver.insert(Calls.CONTENT_URI, ContentValues().apply {
                put(Calls.NUMBER, number); put(Calls.DURATION, seconds); put(Calls.DATE, at); put(Calls.TYPE, type)
            })
        }
        // Times are in milliseconds: the rows sit 10 minutes before the placed time and 1, 2 and 3
        // seconds after it.
        val placed = 10_000_000L
        add("+60123456789", 99, placed - 600_000)        // an earlier call to the same number
        add("+60123456789", 42, placed + 1_000)           // the placed call
        add("0198765432", 7, placed + 2_000)              // another number, later
        add("0123456789", 5, placed + 3_000, Calls.INCOMING_TYPE)
        // The +60 row after the placed time matches the local number, while the incoming row, the
        // earlier row and the other number are passed over, giving 42.
        assertEquals(42, CallLogReader.talkSeconds(ctx, "0123456789", CallEnd(placed, placed + 60_000, true), null))
        // With no number, the trailing digits "5432" pick the other number's row, giving 7.
        assertEquals(7, CallLogReader.talkSeconds(ctx, null, CallEnd(placed, placed + 60_000, true), "5432"))
        // Only the placed call's row is deleted; the remaining durations, sorted, are 5, 7 and 99.
        assertEquals(true, CallLogReader.remove(ctx, "0123456789", placed, null))
        val left = ctx.contentResolver.query(Calls.CONTENT_URI, arrayOf(Calls.DURATION), null, null, "${Calls.DURATION}")!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList() }
        assertEquals(listOf(5, 7, 99), left)
    }

    @Test fun aLateLogReadLeavesTheNextCallLive() {
        Robolectric.setupContentProvider(TeamHome.CallLogStandIn::class.java, CallLog.AUTHORITY)
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val phone = shadowOf(ctx.getSystemService(TelephonyManager::class.java))
        val main = shadowOf(Looper.getMainLooper())
        val monitor = CallMonitor(ctx)
        monitor.watch("a", "0123456789")
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        // Runs the main-looper work posted by the two state changes, so the first call is seen
        // going off the hook and back to idle.
        main.idle()
        // The first call has no log entry yet, so its finish is still asking when the next call starts.
        monitor.watch("b", "0198765432")
        // Advances both real time and the main-looper clock many times, leaving the first call's
        // finish time to keep asking while the second call is watched.
        repeat(20) { Thread.sleep(20); main.idleFor(Duration.ofMillis(500)) }
        // The late finish of the first call must neither end the second call nor mark it as off
        // the call.
        assertNull(monitor.ended.value)
        assertTrue(monitor.onCall.value)
    }
}
