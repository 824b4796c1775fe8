/*
 * Checks SoloReports on four calls that calls sets up before each test: follow-ups, filters on the
 * call list, daily figures and the report CSV. The day under test is the fixed date held in day,
 * to which TestSolo's clock is expected to fall. Each test moves the clock or changes setup before
 * it reads a report.
 */
package my.com.valvilin.mobile.local

import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoloReportsTest {
    private val t = TestSolo()
    private val b = t.backend
    private val reports = b.reports
    private val day = LocalDate.of(2025, 3, 10)
    private var ali = 0L; private var siti = 0L; private var bob = 0L; private var dan = 0L

    /** Four calls on 10 March, a minute apart, after 30 minutes of calling. */
    @Before fun calls() = runBlocking {
        val list = t.list()
        ali = t.customer(list, "Ali", "0123456789"); siti = t.customer(list, "Siti", "0198765432")
        bob = t.customer(list, "Bob", "0171234567"); dan = t.customer(list, "Dan", "0161234567")
        b.clockIn(); b.setPaused(false)
        t.clock += 30 * 60_000
        // Starts the call, ends it with talk seconds, saves the code when there is one, then moves
        // the clock on one minute. The calls therefore start 30, 31, 32 and 33 minutes after
        // clock-in.
        fun call(id: Long, cid: String, talk: Int, code: String?, callback: Long? = null) = runBlocking {
            b.startCall(id, cid, "dev", null); b.callEnded(cid, talk, null)
            if (code != null) b.saveResult(cid, code, "n $cid", callback?.let { Instant.ofEpochMilli(it).toString() }, talk, null)
            t.clock += 60_000
        }
        // The callback argument is worked out before the call runs, so it is c1's start time minus
        // a minute plus two hours, which is 1h59m after c1 starts.
        call(ali, "c1", 40, "callback", t.clock - 60_000 + 2 * 3_600_000)
        call(siti, "c2", 0, "retry")
        call(bob, "c3", 90, "appointment")
        call(dan, "c4", 20, null)
        // Pausing at 34 minutes after clock-in gives the 34 × 60 calling seconds that the report
        // expects.
        b.setPaused(true)
    }

    @Test fun followUpsGroupAndFlag() {
        // Three hours on, the callback time has passed, so it is flagged overdue and not today.
        t.clock += 3 * 3_600_000   // the callback is now late
        val f = reports.followUps()
        assertEquals(listOf(ali), f.callbacks.map { it.customerId })
        assertTrue(f.callbacks[0].overdue && !f.callbacks[0].today)
        assertEquals("n c1", f.callbacks[0].note)
        assertEquals(listOf(bob), f.appointments.map { it.customerId })
        b.setup.addDnc("0171234567")
        // Putting Bob's number on do-not-call takes his appointment out of the follow-ups.
        assertEquals(0, reports.followUps().appointments.size)
    }

    @Test fun myCallsWithFilters() {
        val all = reports.calls(CallFilter(day, day))
        assertEquals(4, all.total)
        // Calls are listed newest first, and c4, which has no saved result, is labelled "Not saved
        // yet".
        assertEquals(listOf("c4", "c3", "c2", "c1"), all.calls.map { it.clientCallId })
        assertEquals(listOf("Not saved yet", "Appointment set"), all.calls.take(2).map { it.resultLabel })
        assertEquals(listOf("Bob"), reports.calls(CallFilter(day, day, "appointment")).calls.map { it.name })
        assertEquals(listOf("c4"), reports.calls(CallFilter(day, day, SoloReports.NOT_SAVED)).calls.map { it.clientCallId })
        // c2 had 0 talk seconds and is the only call that is not counted as connected, which
        // leaves 3.
        assertEquals(3, reports.calls(CallFilter(day, day, connectedOnly = true)).total)
        assertEquals(0, reports.calls(CallFilter(day.plusDays(1), day.plusDays(1))).total)
        assertEquals(SoloReports.NOT_SAVED, reports.resultChoices().last().first)
    }

    @Test fun reportFiguresAndCsv() = runBlocking {
        b.saveCustomerCall("r1", siti, "sale", null, null)
        val f = reports.report(day, day)
        // Talk time is 40 + 0 + 90 + 20 = 150 seconds. The sale comes from the customer call r1
        // saved just before.
        assertEquals(ReportFigures(dials = 4, connected = 3, talkSeconds = 150, appointments = 1, sales = 1, callbacks = 1,
            noAnswer = 1, callingSeconds = 34 * 60), f)
        val csv = reports.csv(day.minusDays(1), day)
        val lines = csv.removePrefix("\ufeff").split("\r\n")
        assertTrue(csv.startsWith("\ufeffDate,Dials,"))
        // There is one row per day in the range, then Total, then an empty string after the final
        // CRLF.
        assertEquals(listOf("2025-03-09", "2025-03-10", "Total", ""), lines.drop(1).map { it.substringBefore(',') })
        // The 150 talk seconds appear as 2.5 minutes, and the 34 minutes of calling as 34.0.
        assertEquals("2025-03-10,4,3,2.5,1,1,0,1,0,0,1,0,0,0,34.0", lines[2])
    }
}
