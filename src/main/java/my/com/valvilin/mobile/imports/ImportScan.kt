/*
 * Reads every row of a RowReader once, and use closes it even when reading throws. Only the first
 * keep rows are held in memory, but every row is counted.
 */
package my.com.valvilin.mobile.imports

/**
 * Drain a [RowReader] ONCE into what the importer holds per file, then hand back the
 * reader already closed.
 */
object ImportScan {

    const val KEEP = 201

    /**
     * @param keep  only this many leading rows are retained in memory
     * @param onRow called every 500 rows so the screen can show counts move instead of
     *   sitting silently for the whole parse
     */
    fun scan(
        reader: RowReader,
        keep: Int = KEEP,
        onRow: (Int) -> Unit = {},
    ): FileScan = reader.use {
        val rows = ArrayList<List<String>>()
        var scanned = 0
        var lastNonBlank = 0
        var row = it.next()

        while (row != null) {
            scanned++
            if (row.any { c -> c.isNotBlank() }) lastNonBlank = scanned
            if (rows.size < keep) rows.add(row)
            if (scanned % 500 == 0) onRow(scanned)
            row = it.next()
        }

        // Trailing blank rows are dropped: for rows A, B and a blank, lastNonBlank is 2, so
        // dataRows is 2 and only A and B are kept.
        FileScan(
            first = rows.take(lastNonBlank),
            rows = lastNonBlank,
        )
    }
}
