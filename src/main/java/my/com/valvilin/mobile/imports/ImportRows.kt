/*
 * Turns one raw row, through a ColumnMap of field-to-column indices, into either a RowOutcome.Add
 * with an ImportCustomer or a RowOutcome.Skipped with a reason. The checks run in a fixed order:
 * blank row, then a number in scientific notation, then a number that is not a mobile. Only after
 * those are the dates, extra columns and length-capped text fields read.
 */
package my.com.valvilin.mobile.imports

import java.util.Locale
import my.com.valvilin.mobile.rules.SoloPhone

/**
 * Shapes one spreadsheet row into a candidate the operator can read and correct:
 * a clean mobile number (or a named reason it can't be used), a parsed date, and
 * every extra column preserved under its own header so no information is lost.
 */
object ImportRows {

    private const val CODE_MAX = 60
    private const val DETAIL_MAX = 200

    /**
     * A mobile number that arrived from Excel in scientific notation (`6.01167E+10`):
     * its digits were lost as it was written. Detected, refused, never imported as a digit.
     */
    private val SHORTENED = Regex("""^[+-]?\d(\.\d+)?[eE][+]?\d{1,2}$""")

    /** Build the customer for one data row, or say why it is skipped. */
    fun read(row: List<String>, map: ColumnMap): RowOutcome {
        // A row can be blank all the way across.
        if (row.none { it.isNotBlank() }) return RowOutcome.Skipped(Skip.EMPTY)

        // Excel's own number-to-text change is caught FIRST and named, so nobody is
        // left wondering why a number straight off the spreadsheet comes out blank.
        val rawNumber = cell(row, map, Field.PHONE)
        // Spaces are stripped before matching, so "6.01167 E+10" is refused as well as
        // "6.01167E+10", while plain digit strings go on to the mobile check.
        if (rawNumber != null && SHORTENED.matches(rawNumber.replace(" ", "")))
            return RowOutcome.Skipped(Skip.SHORTENED)

        val phone = SoloPhone.mobile(rawNumber) ?: return RowOutcome.Skipped(Skip.NOT_MOBILE)

        // Everything nobody mapped is still useful to an advisor, so it is not dropped.
        val others = mutableListOf<Pair<String, String>>()
        val dateCell = cell(row, map, Field.ORDER_DATE)
        // A date column that is unmapped or empty gives null with no extra entry; only text that
        // ImportValues.date cannot read is kept in others.
        val date = ImportValues.date(dateCell)
        // A date that did not convert is shown as written, so the operator can read it
        // straight off the screen.
        if (dateCell != null && date == null) others += "Order date (as written)" to dateCell.take(40)

        // map.extras holds column indices; empty cells are left out, and each value is keyed by
        // its header name.
        for (i in map.extras) {
            val value = row.getOrNull(i)?.trim().orEmpty()
            if (value.isNotEmpty()) others += map.columnName(i) to value.take(DETAIL_MAX)
        }

        // Notes bypass cell, so inner line breaks and runs of spaces survive; only the ends are
        // trimmed.
        val notes = map.fields[Field.NOTES]?.let { row.getOrNull(it)?.trim() }
            ?.takeIf { it.isNotEmpty() }?.take(1000)

        return RowOutcome.Add(
            ImportCustomer(
                name = cell(row, map, Field.NAME)?.take(100) ?: phone,
                phone = phone,
                product = cell(row, map, Field.PRODUCT)?.take(100),
                productCode = cell(row, map, Field.PRODUCT_CODE)?.take(CODE_MAX),
                orderNo = cell(row, map, Field.ORDER_NO)?.take(CODE_MAX),
                orderDate = date,
                orderStatus = cell(row, map, Field.ORDER_STATUS)?.take(CODE_MAX),
                chsStatus = cell(row, map, Field.CHS_STATUS)?.take(CODE_MAX),
                netMonth = ImportValues.netMonth(cell(row, map, Field.NET_MONTH)),
                otherOrders = cell(row, map, Field.OTHER_ORDERS)?.take(500),
                notes = notes,
                details = others,
            ),
        )
    }

    /** The trimmed text of a mapped column, or null when it is unmapped or empty. */
    private fun cell(row: List<String>, map: ColumnMap, field: Field): String? {
        val i = map.fields[field] ?: return null
        // An index past the row's end gives null, and every whitespace run, newlines included,
        // becomes one space.
        return row.getOrNull(i)?.trim()?.replace(Regex("\\s+"), " ")?.takeIf { it.isNotEmpty() }
    }
}

/** Format an int with thousands separators in the US locale. */
fun thousands(v: Int): String = String.format(Locale.US, "%,d", v)
