/*
 * Turns a file's row count and the number of customers already on the phone into one Check. The
 * Check holds the message to show, how many rows to keep, how many to read, and the room left.
 */
package my.com.valvilin.mobile.imports

/**
 * Row and customer limits for an import. [check] is the whole-import gate:
 * the customer cap on the phone and the rows cap of one import.
 */
object ImportLimits {
    const val ROWS_MAX: Int = 20000
    val CUSTOMERS_MAX: Int = 100_000

    data class Check(
        /** Message to show, or null when the whole file fits. */
        val message: String?,
        /** Import only this many rows — null when there is no cut. */
        val firstN: Int?,
        /** Rows to read from the file. */
        val rowsToRead: Int,
        /** Room left for new customers. */
        val room: Int
    )

    fun check(rows: Int, onPhone: Int): Check {
        /**
         * Clamped at zero, so a phone already past the cap gives room 0, not a negative count.
         */
        val room = maxOf(0, CUSTOMERS_MAX - onPhone)
        val rowsToRead = minOf(rows, ROWS_MAX)
        val rowsMsg = "This file has ${thousands(rows)} rows. " +
            "One import takes up to ${thousands(ROWS_MAX)}."
        val custMsg = "Your phone has ${thousands(onPhone)} customers. " +
            "The limit is ${thousands(CUSTOMERS_MAX)}, so ${thousands(room)} more fit. " +
            "To make room, delete a list you've finished."
        /**
         * A full phone reads and keeps nothing, whatever the file size.
         */
        if (room == 0) return Check(
            message = "Your phone is full: it has ${thousands(onPhone)} customers, the limit." +
                " To make room, delete a list you've finished.",
            firstN = null, rowsToRead = 0, room = 0
        )
        /**
         * Customer room binds before the rows cap. For example, 99,000 on the phone leaves room
         * 1,000, so a 5,000-row file gets firstN 1,000 and only the customer message.
         */
        if (rowsToRead > room) {
            return Check(
                message = if (rows > ROWS_MAX) "$rowsMsg\n$custMsg" else custMsg,
                firstN = room, rowsToRead = rowsToRead, room = room
            )
        }
        /**
         * Only the rows cap applies here. For example, 25,000 rows with room 100,000 gives
         * rowsToRead and firstN both 20,000.
         */
        return if (rows > ROWS_MAX) Check(rowsMsg, ROWS_MAX, rowsToRead, room)
        else Check(null, null, rowsToRead, room)
    }
}
