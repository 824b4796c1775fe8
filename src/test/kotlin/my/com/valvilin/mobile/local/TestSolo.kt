/*
 * Wraps a Solo backend for tests: the file opens under the given licence, time comes from the
 * mutable clock field, and work runs on the caller's thread through Dispatchers.Unconfined.
 */
package my.com.valvilin.mobile.local

import androidx.test.core.app.ApplicationProvider
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers

/** A Solo file opened through the SQLCipher stand-in, with a clock the test moves. */
class TestSolo(val licence: String = "ab12") {
    val zone: ZoneId = ZoneId.of("Asia/Kuala_Lumpur")
    /**
     * Epoch milliseconds the backend reads through now; assign a new value to move time.
     */
    var clock = ZonedDateTime.of(2025, 3, 10, 10, 0, 0, 0, zone).toInstant().toEpochMilli()
    val sql = SoloDb.open(ApplicationProvider.getApplicationContext(), licence, ByteArray(32) { it.toByte() })
    val backend = LocalBackend(sql, { SoloMe(licence, "Aina", "aina@x.my") }, zone = zone, now = { clock }, io = Dispatchers.Unconfined)

    fun list(name: String = "Leads") = backend.lists.createList(name)
    fun customer(list: Long, name: String, phone: String) = backend.lists.addCustomer(NewCustomer(list, name, phone))
}
