/*
 * Dumps a SQLite database to an encrypted, gzip-compressed stream of JSON lines and loads such a
 * stream back into a new database. write runs inside one transaction: it builds a header holding a
 * sealed random data key, writes that header through BackupFile, then pipes gzip output
 * through a PieceWriter, while rows reads each table in rowid pages. Restoring takes two steps:
 * open checks the header and returns an Opened, whose unlock recovers the backup key and whose
 * restore decrypts through a PieceReader and replays each line in load. Counts of five tables go
 * into both the header and the end line, and are checked again against the target after loading.
 */
package my.com.valvilin.mobile.backup

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import my.com.valvilin.mobile.local.Sql
import my.com.valvilin.mobile.local.SoloDbSchema
import my.com.valvilin.mobile.local.count

/**
 * The Solo backup format: a generic table dump. Layout: the BackupFile
 * header, then the gzip JSONL stream run through the PieceWriter. Inside,
 * one header line per table and one line per row -- `{"table", "columns"}`
 * followed by positional arrays -- then an end line carrying the counts,
 * which the restore checks before it commits.
 */
object SoloBackup {
    /** Tables never written to a backup. */
    val LEFT_OUT = setOf("outbox", "android_metadata")

    /** Keys of the meta table never written to a backup. */
    val META_LEFT_OUT = setOf("session", "current_customer", "chosen_customer")

    /** Every table to carry, in sqlite_master's rowid order, leaving out
     *  SQLite's own sqlite_% tables and [LEFT_OUT]. */
    fun tables(sql: Sql): List<String> = sql.query(
        "select name from sqlite_master where type = 'table' and name not like 'sqlite\\_%' escape '\\' order by rowid"
    ) { it.string(0)!! }.filter { it !in LEFT_OUT }

    private fun columns(sql: Sql, table: String): List<String> =
        sql.query("pragma table_info(\"$table\")") { it.string(1)!! }

    /**
     * The same function runs on the source when writing and on the target after a load, so the two
     * results must compare equal for a restore to pass.
     */
    fun counts(sql: Sql): BackupCounts = BackupCounts(
        sql.count("select count(*) from lists"),
        sql.count("select count(*) from customers"),
        sql.count("select count(*) from calls"),
        sql.count("select count(*) from dnc"),
        sql.count("select count(*) from wa_templates"),
    )

    /** Writes a backup into out, inside one transaction. A fresh random
     *  data key per backup is sealed into the header with keys.key. */
    fun write(sql: Sql, out: OutputStream, keys: BackupKeys,
              info: BackupInfo, piece: Int = BackupFile.PIECE): BackupHeader = sql.tx {
        // A new 32-byte data key for each backup, sealed into the header and used by the
        // PieceWriter.
        val dataKey = BackupCrypto.random(BackupCrypto.KEY_BYTES)
        val header = BackupHeader(
            BackupHeader.FORMAT, "backup", info.now,
            info.appVersion, SoloDbSchema.version(sql),
            info.account.lowercase(), counts(sql),
            keys.locks, BackupFile.sealDataKey(keys.key, dataKey),
            piece,
        )
        // PieceWriter receives what writeHeader returns; on restore, PieceReader receives the
        // header bytes read back in the same argument position, so the two sides must agree.
        val piecesOut = PieceWriter(out, dataKey, BackupFile.writeHeader(out, header), piece)
        // The stack is buffer, then UTF-8 encoder, then gzip, then pieces, so bytes reach out only
        // as the buffers flush.
        val writer = GZIPOutputStream(piecesOut, 65536).writer(Charsets.UTF_8).buffered(65536)
        // Every table's header line is written before its rows, because load rejects a row array
        // that arrives before any table header.
        for (table in tables(sql)) {
            val cols = columns(sql, table)
            writer.write(buildJsonObject {
                put("table", table)
                put("columns", buildJsonArray { cols.forEach { add(JsonPrimitive(it)) } })
            }.toString())
            writer.write("\n")
            // A table with no rows still gets its header line, and on restore that line empties
            // the table.
            rows(sql, table, cols) { row ->
                writer.write(row.toString())
                writer.write("\n")
            }
        }
        // header.counts were taken inside this same transaction, so they describe exactly the rows
        // dumped above.
        writer.write(buildJsonObject {
            put("end", true)
            put("counts", BackupFile.json.encodeToJsonElement(BackupCounts.serializer(), header.counts))
        }.toString())
        writer.write("\n")
        // Skipping this close would leave both 65536-byte buffers unflushed and the gzip trailer
        // unwritten, and restore would then read a truncated stream.
        writer.close()   // finishes the gzip stream
        header
    }

    /** Reads the table in pages of [PAGE] rows, by rowid, and hands each
     *  row to [each] as a positional array. The meta table leaves out the
     *  [META_LEFT_OUT] keys. */
    private fun rows(sql: Sql, table: String, cols: List<String>, each: (JsonArray) -> Unit) {
        // Each column yields two result columns, its typeof and its value, and blobs become hex
        // text so every value can be read as a string; after rowid at index 0, column i's type is
        // at 1+2i and its value at 2+2i, for example type 3 and value 4 for i = 1.
        val selectExprs = cols.joinToString(", ") { "typeof(\"$it\"), case typeof(\"$it\") " +
            "when 'blob' then hex(\"$it\") else \"$it\" end" }
        // For meta only, the excluded keys are filtered out in SQL, which relies on meta having a
        // key column.
        val keyFilter = if (table == "meta")
            " and key not in (${META_LEFT_OUT.joinToString { "'$it'" }})" else ""
        // Keyset paging starts below every possible rowid, so the first page begins at the
        // smallest row.
        var last = Long.MIN_VALUE
        while (true) {
            val page = sql.query(
                "select rowid, $selectExprs from \"$table\" where rowid > ?$keyFilter " +
                    "order by rowid limit $PAGE", last
            ) { cursor ->
                val rowid = cursor.long(0)!!
                // Each page pairs a rowid with its row array; the rowid sets where the next page
                // starts and is never written out.
                rowid to JsonArray(cols.indices.map { i ->
                    val type = cursor.string(1 + i * 2)
                    val value = cursor.string(2 + i * 2)
                    when (type) {
                        null -> JsonPrimitive(value)
                        "null" -> JsonNull
                        "blob" -> buildJsonObject {
                            // Hex text becomes bytes and then base64, giving {"blob": …}, which
                            // value() decodes on restore.
                            put("blob", Base64.getEncoder().encodeToString(hex(value!!)))
                        }
                        // A REAL that lands on a whole number is written with its
                        // ".0", so it comes back a REAL rather than an INTEGER. It is read as a
                        // double, not through its text, which SQLite rounds to 15 digits.
                        "real" -> JsonPrimitive(cursor.double(2 + i * 2))
                        "integer" -> JsonPrimitive(cursor.long(2 + i * 2))
                        else -> JsonPrimitive(value)   // text
                    }
                })
            }
            page.forEach { each(it.second) }
            // A short page ends the loop; when the row count is an exact multiple of PAGE, one
            // extra empty query runs, for example 4000 rows give pages of 2000, 2000 and 0.
            if (page.size < PAGE) break
            // The next page starts just after the last rowid seen.
            last = page.last().first
        }
    }

    /**
     * Each pair of hex digits becomes one byte, so "0AFF" gives [10, -1], because 255 wraps to -1
     * as a Byte.
     */
    private fun hex(s: String): ByteArray =
        ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /** Opens a backup: validates kind, schema, and account, and hands back
     *  what the unlock and restore steps need next. */
    fun open(input: InputStream, account: String): Opened {
        // The raw header bytes are kept so PieceReader can be built with them later.
        val (header, headerBytes) = BackupFile.readHeader(input)
        if (header.kind == "upgrade")
            throw BackupProblem("This is an upgrade file for a Team account, not a backup.")
        if (header.kind != "backup")
            throw BackupProblem("This isn't a Cepat Call backup.")
        // Only schemas 1 and 2 are accepted: a higher one needs a newer app, and a lower one is
        // treated as damage.
        if (header.schema > 2)
            throw BackupProblem("Update the app first, then restore.")
        if (header.schema < 1) throw BackupProblem("This backup is damaged.")
        // write stores the account lowercased, so the comparison lowercases the caller's account
        // as well.
        if (header.account != account.lowercase())
            throw BackupProblem("This backup belongs to another Solo account.")
        return Opened(header, headerBytes, input)
    }

    /** The keys to keep after a restore: the recovered backup key together
     *  with the backup's locks. */
    fun keysAfterRestoreWithPassphrase(
        header: BackupHeader, backupKey: ByteArray,
    ): BackupKeys = BackupKeys(backupKey, header.locks)

    /**
     * input stays positioned just after the header; call unlock, then restore, and restore reads
     * the stream through once.
     */
    class Opened(val header: BackupHeader, private val headerBytes: ByteArray,
                 private val input: InputStream) {
        /** Recovers the backup key with a recovery code (by == "code") or
         *  a passphrase. */
        fun unlock(by: String, secret: String): ByteArray =
            BackupLocks.open(header.locks, by, secret)
                ?: throw BackupProblem(if (by == "code")
                    "That recovery code doesn't open this backup."
                else "That passphrase doesn't open this backup.")

        /** Opens the data key with [backupKey] and loads the whole dump into
         *  [target], which must be a new, empty Solo file, inside one
         *  transaction. Throws BackupProblem when the file is damaged or its
         *  counts don't check out. */
        fun restore(backupKey: ByteArray, target: Sql): BackupCounts {
            // This check throws IllegalStateException rather than BackupProblem, so callers see a
            // different exception type here.
            check(SoloDbSchema.version(target) == 0) {
                "A restore goes into a new, empty Solo file"
            }
            val dataKey = BackupFile.openDataKey(backupKey, header)
            // The target is first brought to the backup's own schema so the file's columns exist;
            // migrate afterwards lifts it to this build's current schema.
            SoloDbSchema.migrateTo(target, header.schema)
            val reader = PieceReader(input, dataKey, headerBytes, header.piece)
            // A BackupProblem passes through unchanged, while any IOException from decryption,
            // gzip or reading leaves the tx block as the generic damaged message.
            val counts = try {
                target.tx {
                    // Closing the gzip stream frees its inflater; the PieceReader below stays open.
                    val loaded = GZIPInputStream(reader, 65536).reader(Charsets.UTF_8).buffered(65536)
                        .use { load(it, target) }
                    // Drain past the gzip stream's end so the rest of the
                    // file goes through the PieceReader too.
                    while (reader.read() != -1) {}
                    loaded
                }
            } catch (e: BackupProblem) {
                throw e
            } catch (e: IOException) {
                throw BackupProblem("This backup is damaged.")
            }
            SoloDbSchema.migrate(target)
            return counts
        }

        private fun load(r: BufferedReader, target: Sql): BackupCounts {
            // Valid names are the target's tables after migration, minus LEFT_OUT, so a row for an
            // excluded table is refused.
            val valid = tables(target).toSet()
            var table: String? = null
            var insertSql = ""
            var width = 0
            var declared: BackupCounts? = null
            while (true) {
                val line = r.readLine() ?: break
                // Any line after the end line counts as damage.
                if (declared != null) throw BackupProblem("This backup is damaged.")
                val parsed = runCatching { BackupFile.json.parseToJsonElement(line) }
                    .getOrElse { throw BackupProblem("This backup is damaged.") }
                when (parsed) {
                    is JsonArray -> {
                        // A row array is rejected if no table header came before it or if its
                        // width differs from that header's column count.
                        if (table == null || parsed.size != width)
                            throw BackupProblem("This backup is damaged.")
                        // Values bind positionally, in the column order of the table header line.
                        target.exec(insertSql, *parsed.map { it.value() }.toTypedArray())
                    }
                    is JsonObject -> when {
                        parsed["table"] != null -> {
                            table = parsed["table"]!!.jsonPrimitive.content
                            // A table this build doesn't know refuses the restore.
                            if (table !in valid) throw BackupProblem("This backup is damaged.")
                            val known = columns(target, table).toSet()
                            // Every column in the file must exist in this
                            // build's table.
                            val cols = parsed["columns"]!!.jsonArray
                                .map { it.jsonPrimitive.content }
                            if (cols.isEmpty() || cols.any { it !in known })
                                throw BackupProblem("This backup is damaged.")
                            // Clearing the table first drops any rows already there, so it ends
                            // with exactly the file's rows.
                            target.exec("delete from \"$table\"")
                            width = cols.size
                            insertSql = "insert into \"$table\" " +
                                "(${cols.joinToString { "\"$it\"" }}) " +
                                "values (${cols.joinToString { "?" }})"
                        }
                        // Only an end flag of literal true counts as the end line, and its counts
                        // are decoded with the same serializer used when writing.
                        parsed["end"]?.jsonPrimitive?.booleanOrNull == true ->
                            declared = BackupFile.json.decodeFromJsonElement(
                                BackupCounts.serializer(), parsed["counts"]!!)
                        else -> throw BackupProblem("This backup is damaged.")
                    }
                    else -> throw BackupProblem("This backup is damaged.")
                }
            }
            // The end line proves the file was written whole; the live
            // counter still has to match it.
            if (declared == null) throw BackupProblem("This backup is damaged.")
            // All three must agree; for example, if the header lists 120 customers but only 119
            // were loaded, the restore fails.
            if (declared != header.counts || counts(target) != declared)
                throw BackupProblem("This backup is damaged.")
            return declared
        }

        /** Turns a row value from the file back into an SQLite bind. A BLOB
         *  comes back from its base64 form. */
        private fun JsonElement.value(): Any? = when (this) {
            // JSON null binds as SQL NULL.
            JsonNull -> null
            is JsonObject -> Base64.getDecoder().decode(this["blob"]!!.jsonPrimitive.content)
            is JsonPrimitive -> when {
                // A quoted string stays text; an unquoted number becomes a Long if it parses as
                // one, otherwise a Double, so "3.0" comes back as 3.0 and a REAL stays a REAL.
                isString -> content
                else -> content.toLongOrNull() ?: content.toDouble()
            }
            else -> throw BackupProblem("This backup is damaged.")
        }
    }

    /**
     * Rows fetched per query when paging through a table in rows.
     */
    private const val PAGE = 2000
}
