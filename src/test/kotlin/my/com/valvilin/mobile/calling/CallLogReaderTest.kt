package my.com.valvilin.mobile.calling

import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog
import android.provider.CallLog.Calls
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Talk time and removal of the placed call, through a call-log provider registered in the test. */
@RunWith(RobolectricTestRunner::class)
class CallLogReaderTest {
    class Log : ContentProvider() {
        private val db = SQLiteDatabase.create(null).apply {
            execSQL("create table calls (_id integer primary key, number text, duration integer, date integer, type integer)")
        }
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = db.query("calls", p, s, a, null, null, o)
        override fun insert(u: Uri, v: ContentValues?): Uri? = Uri.withAppendedPath(u, db.insert("calls", null, v).toString())
        override fun delete(u: Uri, s: String?, a: Array<String>?) = db.delete("calls", s, a)
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun getType(u: Uri): String? = null
    }

    @Test fun readsAndRemovesTheEntryOfThePlacedCall() = runBlocking {
        Robolectric.setupContentProvider(Log::class.java, CallLog.AUTHORITY)
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        fun add(number: String, seconds: Int, at: Long, type: Int = Calls.OUTGOING_TYPE) {
            ctx.contentResolver.insert(Calls.CONTENT_URI, ContentValues().apply {
                put(Calls.NUMBER, number); put(Calls.DURATION, seconds); put(Calls.DATE, at); put(Calls.TYPE, type)
            })
        }
        val placed = 10_000_000L
        add("+60123456789", 99, placed - 600_000)        // an earlier call to the same number
        add("+60123456789", 42, placed + 1_000)           // the placed call
        add("0198765432", 7, placed + 2_000)              // another number, later
        add("0123456789", 5, placed + 3_000, Calls.INCOMING_TYPE)
        assertEquals(42, CallLogReader.talkSeconds(ctx, "0123456789", CallEnd(placed, placed + 60_000, true), null))
        assertEquals(7, CallLogReader.talkSeconds(ctx, null, CallEnd(placed, placed + 60_000, true), "5432"))
        assertEquals(true, CallLogReader.remove(ctx, "0123456789", placed, null))
        val left = ctx.contentResolver.query(Calls.CONTENT_URI, arrayOf(Calls.DURATION), null, null, "${Calls.DURATION}")!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList() }
        assertEquals(listOf(5, 7, 99), left)
    }
}
