/*
 * Writes a Solo box's lists, customers, Do not call numbers and WhatsApp messages to a
 * passphrase-locked file, and reads them back with checks. write runs in one transaction. It makes
 * a random wrapping key and a random data key, locks the wrapping key with the passphrase, and
 * seals the data key with the wrapping key. It then writes the header, followed by gzip-compressed
 * JSON lines that PieceWriter encrypts in pieces. Reading happens in two steps: open checks the
 * header, then Opened.read unlocks the keys, reverses the same stream chain, and compares the rows
 * with the End line and the header's counts.
 */
package my.com.valvilin.mobile.backup

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import my.com.valvilin.mobile.local.SoloImport
import my.com.valvilin.mobile.local.Sql
import my.com.valvilin.mobile.local.count

/**
 * Writes and reads the upgrade file: a Solo box's lists, customers, Do not call numbers and WhatsApp
 * messages, one JSON line each, inside the encrypted backup container.
 */
object UpgradeFile {
    const val EXTENSION = "azupgrade"

    /** Associated data used when sealing the data key. */
    private const val KEY_AAD = "AZMD upgrade key"
    const val CONTENT = 1
    /**
     * Customers are fetched this many at a time, keyed by id, so only one page and its calls,
     * history and values are held in memory.
     */
    private const val PAGE = 2000
    /**
     * At most this many of the newest history notes go into a customer's note.
     */
    private const val NOTES = 10

    /** Unknown fields are ignored, nulls are left out and the item kind goes in "type". */
    val json = Json {
        ignoreUnknownKeys = true
        // Because nulls are left out, every nullable field in the item classes has a default, so a
        // line without it still decodes.
        explicitNulls = false
        classDiscriminator = "type"
    }

    /**
     * The header's counts: every list, the customers with a phone and no remote id, their calls, the
     * Do not call numbers and the WhatsApp messages.
     */
    fun counts(sql: Sql) = BackupCounts(
        lists = count(sql, "select count(*) from lists"),
        customers = count(sql, "select count(*) from customers where remote_id is null and phone is not null"),
        calls = count(sql, "select count(*) from calls where customer_id in " +
            "(select id from customers where remote_id is null and phone is not null)"),
        dnc = count(sql, "select count(*) from dnc"),
        templates = count(sql, "select count(*) from wa_templates"),
    )

    /**
     * Write every row in one transaction and return the header. [info] carries the clock, the app
     * version and the account name.
     */
    fun write(
        sql: Sql,
        out: OutputStream,
        passphrase: String,
        info: BackupInfo,
        zone: ZoneId,
        rounds: Int = BackupCrypto.ROUNDS,
        piece: Int = BackupFile.PIECE,
    ): BackupHeader {
        // Counting and writing run in one transaction, so the header announces what was written.
        return sql.tx {
            // The wrapping key is random, not derived from the passphrase; the passphrase only
            // opens the lock, which holds this key.
            val wrapping = BackupCrypto.random(BackupCrypto.KEY_BYTES)
            val dataKey = BackupCrypto.random(BackupCrypto.KEY_BYTES)
            // rounds is handed to the lock unchanged; the reader gets its settings from the lock
            // in the header.
            val lock = BackupLocks.lock("passphrase", passphrase, wrapping, rounds)
            // The counts are taken inside the same transaction as the rows. The piece size is
            // stored so that PieceReader cuts the body the same way.
            val header = BackupHeader(
                BackupHeader.FORMAT,
                "upgrade",
                info.now,
                info.appVersion,
                1,
                info.account.lowercase(),
                counts(sql),
                listOf(lock),
                Sealed.of(BackupCrypto.seal(wrapping, dataKey, KEY_AAD.toByteArray())),
                piece,
            )
            // The exact header bytes written here are given to PieceWriter, and PieceReader gets
            // the same bytes back from BackupFile.readHeader.
            val headerBytes = BackupFile.writeHeader(out, header)
            // Rows are compressed first and then encrypted, so read must decrypt before it
            // gunzips.
            val body = GZIPOutputStream(PieceWriter(out, dataKey, headerBytes, piece), 64 * 1024)
            val writer = body.writer(Charsets.UTF_8).buffered(64 * 1024)

            // A list with a null name is written with an empty name.
            sql.query("select id, name from lists order by id") {
                ListItem(it.long(0)!!, it.string(1) ?: "")
            }.forEach { writer.item(it) }

            // Customers are handed to the writer one by one as each page is built, rather than
            // collected first.
            customers(sql, zone) { writer.item(it) }

            // A Do not call number with no added_at is written with 0.
            sql.query("select phone, added_at, note from dnc order by added_at, phone") {
                Dnc(it.string(0)!!, it.long(1) ?: 0L, it.string(2))
            }.forEach { writer.item(it) }

            sql.query("select text, is_default from wa_templates order by id") {
                // Only is_default = 1 counts as the default; null or any other value gives false.
                Template(it.string(0)!!, it.long(1) == 1L)
            }.forEach { writer.item(it) }

            // The end line carries the header's counts; [Opened.read] checks the rows against it.
            writer.item(End(header.counts))
            // Closing the writer closes the gzip stream, which flushes the buffered rows and
            // writes the gzip trailer; without this the last rows and the trailer never reach
            // PieceWriter.
            writer.close()
            // The header returned from the transaction carries the same counts as the End line.
            header
        }
    }

    // One JSON object per line.
    private fun BufferedWriter.item(item: Item) { write(json.encodeToString(Item.serializer(), item)); write("\n") }

    /**
     * Pages through customers by id: each query asks for ids above the last id already seen. It
     * only takes customers with a phone and no remote id, matching counts.
     */
    private fun customers(sql: Sql, zone: ZoneId, writeItem: (Item) -> Unit) {
        val dayFormat = DateTimeFormatter.ofPattern("d MMM yyyy")
        // Custom field names, read once for every page.
        val defs = sql.query(
            "select key, label from field_defs order by sort, key",
        ) { it.string(0)!! to it.string(1)!! }
        // Starting at 0 means only ids above 0 are ever written.
        var after = 0L
        while (true) {
            // callback_at is read only for customers whose status is 'callback'; for every other
            // status it is null.
            val page = sql.query(
                "select id, list_id, phone, name, order_no, product_code, product, order_status, " +
                    "chs_status, net_month, order_date, other_orders, status, attempts, last_called_at, " +
                    "case when status = 'callback' then callback_at end, data " +
                    "from customers where id > ? and remote_id is null and phone is not null " +
                    "order by id limit $PAGE",
                after,
            ) {
                val id = it.long(0)!!
                id to Customer(
                    list = it.long(1), phone = it.string(2)!!, name = it.string(3),
                    orderNo = it.string(4), productCode = it.string(5), product = it.string(6),
                    orderStatus = it.string(7), chsStatus = it.string(8), netMonth = it.long(9),
                    orderDate = it.string(10), otherOrders = it.string(11),
                    // A missing status is written as "new".
                    status = it.string(12) ?: "new", attempts = (it.long(13) ?: 0L).toInt(),
                    lastCalledAt = it.long(14), callbackAt = it.long(15),
                    more = SoloImport.details(it.string(16)).map { p -> listOf(p.first, p.second) },
                )
            }
            // A page shorter than PAGE still leads to one more query, and the empty result from
            // that query ends the loop.
            if (page.isEmpty()) return
            val first = page.first().first
            // Pages are ordered by id, so every id in the page lies between first and after. For
            // ids 5, 9 and 12, the between queries also return rows for excluded id 7, but those
            // rows are never looked up.
            after = page.last().first

            // Calls, last call, history and field values for the whole page at once.
            val calls = sql.query(
                "select customer_id, count(*) from calls where customer_id between ? and ? group by customer_id",
                first, after,
            ) { it.long(0)!! to (it.long(1) ?: 0L).toInt() }.toMap()
            // The latest call per customer is found by max placed_at, using its option label, or
            // the raw code if no label exists. If two calls tie, toMap keeps the later row.
            val lastCall = sql.query(
                "select k.customer_id, k.placed_at, coalesce(o.label, k.result_code) from calls k " +
                    "left join result_options o on o.code = k.result_code " +
                    "where k.customer_id between ? and ? " +
                    "and k.placed_at = (select max(placed_at) from calls k2 where k2.customer_id = k.customer_id)",
                first, after,
            ) { it.long(0)!! to (it.long(1)!! to it.string(2)) }.toMap()
            // History arrives newest first for each customer.
            val history = sql.query(
                "select customer_id, at, note from customer_history " +
                    "where customer_id between ? and ? and note is not null and trim(note) <> '' " +
                    "order by customer_id, at desc, id desc",
                first, after,
            ) { Triple(it.long(0)!!, it.long(1)!!, it.string(2)!!.trim()) }
                .groupBy { it.first }
            // Values are only fetched when there are field definitions to name them.
            val values: Map<Pair<Long, String>, String> = if (defs.isEmpty()) emptyMap() else sql.query(
                "select customer_id, key, value from field_values " +
                    "where customer_id between ? and ? and value is not null and value <> ''",
                first, after,
            ) { (it.long(0)!! to it.string(1)!!) to it.string(2)!! }.toMap()

            for ((id, customer) in page) {
                // Customers with no calls get 0, and with 0 no call line is written.
                val worked = calls[id] ?: 0
                // For worked = 3, this gives "From Solo: 3 calls, the last on <date>: <result>.";
                // a missing result reads "no result saved".
                val callLine = lastCall[id].takeIf { worked > 0 }?.let { (at, result) ->
                    worked.let { n ->
                        val noun = if (n == 1) "1 call, on" else "$n calls, the last on"
                        "From Solo: $noun ${formatDate(zone, dayFormat, at)}" +
                            ": ${result ?: "no result saved"}."
                    }
                }
                // The ten newest history notes.
                val said = history[id].orEmpty().take(NOTES)
                    .map { (_, at, note) -> "${formatDate(zone, dayFormat, at)}: $note" }
                // The call line comes first, then the history notes, one per line; with neither,
                // note is null.
                val note = (listOfNotNull(callLine) + said).joinToString("\n").takeIf { it.isNotEmpty() }
                // Label and value pairs for the defined fields, ahead of the customer's own details.
                val kept = defs.mapNotNull { (key, label) -> values[id to key]?.let { listOf(label, it) } }
                // Labelled field values, in field_defs order, come before the details parsed from
                // the data column.
                writeItem(customer.copy(more = kept + customer.more, note = note))
            }
        }
    }

    /**
     * Turns epoch milliseconds into a date in the given zone.
     */
    private fun formatDate(zone: ZoneId, formatter: DateTimeFormatter, millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(zone).format(formatter)

    /**
     * Read the header and hand back what is needed to open the rest, after checking that this is an
     * upgrade file of a known schema with exactly one lock.
     */
    fun open(input: InputStream): Opened {
        val (header, headerBytes) = BackupFile.readHeader(input)
        // A plain backup gets its own message pointing to the upgrade export.
        if (header.kind == "backup") throw BackupProblem(
            "This is a Solo backup, not an upgrade file. On the phone, use Settings → Export for upgrade to Team.",
        )
        if (header.kind != "upgrade") throw BackupProblem("This isn't a Cepat Call backup.")
        // write always puts 1 here; anything higher was made by a newer app.
        if (header.schema > 1) throw BackupProblem("Update the app first, then restore.")
        // write always stores exactly one passphrase lock.
        if (header.locks.size != 1) throw BackupProblem("This backup is damaged.")
        // The stream is left just past the header, and Opened continues reading from that point.
        return Opened(header, headerBytes, input)
    }

    /**
     * The name carries the local time to the minute, as in "Solo upgrade 2024-01-05
     * 0930.azupgrade" in the pattern's form.
     */
    fun fileName(now: Long, zone: ZoneId): String =
        "Solo upgrade " +
            Instant.ofEpochMilli(now).atZone(zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HHmm")) +
            ".$EXTENSION"

    /**
     * Calls are counted in the header but left out of this text.
     */
    fun doneText(c: BackupCounts): String =
        "Exported: ${BackupNames.count(c.lists, "list")}, " +
            "${BackupNames.count(c.customers, "customer")}, " +
            "${BackupNames.count(c.dnc, "Do not call number")}, " +
            "${BackupNames.count(c.templates, "WhatsApp message")}."

    /** One line of the file, told apart by its "type" field. */
@Serializable
sealed class Item
@Serializable @SerialName("list") data class ListItem(val id: Long, val name: String) : Item()
/**
 * status has no default, so a customer line without it fails to decode and read reports damage.
 */
@Serializable @SerialName("customer") data class Customer(
    val list: Long? = null, val phone: String, val name: String? = null,
    val orderNo: String? = null, val productCode: String? = null, val product: String? = null,
    val orderStatus: String? = null, val chsStatus: String? = null, val netMonth: Long? = null,
    val orderDate: String? = null, val otherOrders: String? = null, val status: String,
    val attempts: Int = 0, val lastCalledAt: Long? = null, val callbackAt: Long? = null,
    val more: List<List<String>> = emptyList(), val note: String? = null,
) : Item()
@Serializable @SerialName("dnc") data class Dnc(val phone: String, val addedAt: Long, val note: String? = null) : Item()
@Serializable @SerialName("template") data class Template(val text: String, val default: Boolean = false) : Item()
/**
 * Always the last line; it holds the same counts as the header.
 */
@Serializable @SerialName("end") data class End(val counts: BackupCounts) : Item()

/** An upgrade file with its header read; the rest opens with the passphrase. */
class Opened(val header: BackupHeader, private val headerBytes: ByteArray, private val input: InputStream) {
    /** Decrypt and parse the rows, checking them against the end line and the header's counts. */
    fun read(passphrase: String): List<Item> {
        // A null result means the passphrase did not open the single lock.
        val wrapping = BackupLocks.open(header.locks, "passphrase", passphrase)
            ?: throw BackupProblem("That passphrase doesn't open this backup.")
        // A null result here means the sealed data key in the header did not open.
        val dataKey = BackupCrypto.open(wrapping, header.dataKey.bytes(), KEY_AAD.toByteArray())
            ?: throw BackupProblem("This backup is damaged.")
        // Uses the same header bytes and piece size that the writer used.
        val pieces = PieceReader(input, dataKey, headerBytes, header.piece)
        return try {
            val reader = BufferedReader(
                InputStreamReader(GZIPInputStream(pieces, 64 * 1024), Charsets.UTF_8),
                64 * 1024,
            )
            // Reading stops when readLine returns null. Any line that fails to decode, a blank one
            // included, is reported as damage.
            val items = generateSequence { reader.readLine() }.map {
                runCatching { json.decodeFromString(Item.serializer(), it) }
                    .getOrElse { throw BackupProblem("This backup is damaged.") }
            }.toList()
            // Read what is left of the pieces after the end of the gzip stream.
            while (pieces.read() != -1) Unit
            // A file cut off before its End line fails here.
            val end = items.lastOrNull() as? End ?: throw BackupProblem("This backup is damaged.")
            // Calls are not written as rows, so their count is copied from the End line; it is
            // checked only through the comparison between the End line and the header.
            val seen = BackupCounts(
                lists = items.count { it is ListItem },
                customers = items.count { it is Customer },
                calls = end.counts.calls,
                dnc = items.count { it is Dnc },
                templates = items.count { it is Template },
            )
            // The End line must match the header, the rows must match the End line, and only one
            // End line may appear.
            if (end.counts != header.counts || seen != end.counts ||
                items.count { it is End } != 1
            ) throw BackupProblem("This backup is damaged.")
            // The End line is dropped, so callers get only data rows.
            items.dropLast(1)
        } catch (e: BackupProblem) {
            // A BackupProblem raised above keeps its own message.
            throw e
        } catch (e: IOException) {
            // Read errors from the gzip stream or the pieces are reported as a damaged file.
            throw BackupProblem("This backup is damaged.")
        }
    }
}
}
