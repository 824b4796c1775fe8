/*
 * Checks that Outbox, stored in PhoneDb, queues items that OutboxSender delivers through a fake
 * ResultSender. The fake records each delivered item in got, but first throws whatever answer
 * returns for that client call id. A test can therefore switch between online, offline, rejected
 * and signed-out states by reassigning answer. Outbox reads the time only through its lambda, so
 * moving clock forward is what makes a backed-off item due again.
 */
package my.com.valvilin.mobile.local

import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import my.com.valvilin.mobile.data.ApiException
import my.com.valvilin.mobile.data.NetworkException
import my.com.valvilin.mobile.data.ResultSender
import my.com.valvilin.mobile.data.SaveAnswer
import my.com.valvilin.mobile.data.appJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OutboxTest {
    private var clock = 1_000_000L
    private val outbox = Outbox(PhoneDb.open(ApplicationProvider.getApplicationContext(), ByteArray(32))) { clock }
    private val got = mutableListOf<String>()
    /** Answers each call with what [answer] says for its client call id. */
    private var answer: (String) -> Exception? = { null }
    private val sender = object : ResultSender {
        override suspend fun saveResult(
            clientCallId: String, code: String, notes: String?, callbackAt: String?, talkSeconds: Int?,
            endedAt: String?, fields: JsonObject?, savedAt: String?,
        ): SaveAnswer { answer(clientCallId)?.let { throw it }; got += "$clientCallId $code $notes $savedAt"; return SaveAnswer(true) }
        override suspend fun callEnded(clientCallId: String, talkSeconds: Int?, endedAt: String?) {
            answer(clientCallId)?.let { throw it }; got += "$clientCallId ended $talkSeconds"
        }
        // This call ignores answer, so removing a call log never fails in these tests.
        override suspend fun callLogRemoved(clientCallId: String, removed: Boolean) { got += "$clientCallId log $removed" }
    }
    private val flush = OutboxSender(outbox, sender)
    /**
     * Adds a sale with notes "ok" and a savedAt of 0, which is sent as the epoch-zero ISO instant.
     */
    private fun save(id: String) = outbox.add(Outbox.SAVE_RESULT, id, appJson.encodeToString(SavePayload.serializer(), SavePayload("sale", "ok")), savedAt = 0L)

    @Test fun sentRetriedAndNeedsAttention() = runBlocking {
        save("a")
        outbox.add(Outbox.CALL_ENDED, "b", appJson.encodeToString(EndedPayload.serializer(), EndedPayload(30)))
        outbox.add(Outbox.CALL_LOG_REMOVED, "c", """{"removed":true}""")
        var r = flush.flush()
        // All three kinds go out in the order they were added, each through its own sender method.
        assertEquals(listOf("a sale ok 1970-01-01T00:00:00Z", "b ended 30", "c log true"), got)
        assertEquals(Triple(3, 0, 0), Triple(r.sent.size, r.pending, r.attention))

        // Offline: the first item waits its backoff and the pass stops there.
        save("d"); save("e")
        // A NetworkException that wraps an IOException stands for no network.
        answer = { IOException("down").let(::NetworkException) }
        r = flush.flush()
        assertEquals(Triple(0, 2, false), Triple(r.sent.size, r.pending, r.signedOut))
        // a, b and c took ids 1 to 3, so id 4 is d. Only d was tried, and e still has no attempts.
        assertEquals(1, outbox.get(4)!!.attempts)
        answer = { if (it == "d") ApiException("bad result", 422) else null }
        // e is due and goes out, while d is not tried again inside its backoff.
        assertEquals(listOf("e"), flush.flush().sent.map { it.clientCallId })   // "d" waits its backoff
        clock += Outbox.backoffMs(1)
        // After backoffMs(1), d is tried again, and a 422 moves it to attention instead of back
        // into the queue.
        assertEquals(0, flush.flush().sent.size)
        assertEquals(listOf("d"), outbox.attention().map { it.clientCallId })
        assertEquals("bad result", outbox.attention()[0].lastError)

        // resend puts d back in the queue. A 401 then leaves it pending and marks the pass as
        // signed out.
        outbox.resend(4)
        answer = { ApiException("no", 401) }
        r = flush.flush()
        assertEquals(1, r.pending)
        assertTrue(r.signedOut)
    }
}
