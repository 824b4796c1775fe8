/*
 * Builds what the import preview shows before anything is stored. rows sends the first data rows
 * through ImportRows.read with the same ColumnMap the import uses, so added, skipped and merged
 * rows appear as the reader will treat them. sample, listName and extrasText each derive one label
 * from the FileScan, the ColumnMap or the file name.
 */
package my.com.valvilin.mobile.imports

import my.com.valvilin.mobile.rules.SoloPhone

/**
 * Preview composition for an import: the first rows as the reader would store
 * them, column samples, the default list name and the extra-columns note.
 */
object ImportPreview {

    /** Number of rows shown in the preview. */
    const val ROWS = 5

    /** Tip shown when phone numbers in the file were shortened by Excel. */
    const val SHORTENED_TIP = "Excel shortened these numbers. Save the file as .xlsx, or " +
        "format the phone column as Text before saving as CSV."

    /**
     * The first [n] data rows through the real reader.
     */
    fun rows(scan: FileScan, map: ColumnMap, n: Int = ROWS): List<PreviewRow> =
        scan.first.drop(if (map.headings) 1 else 0).take(n).map { raw ->
            when (val outcome = ImportRows.read(raw, map)) {
                is RowOutcome.Add -> PreviewRow(
                    // a name equal to the phone is no name line
                    name = outcome.customer.name.takeIf { it != outcome.customer.phone },
                    phone = outcome.customer.phone,
                    product = outcome.customer.product,
                    problem = null
                )
                // the skip reason replaces the phone line
                is RowOutcome.Skipped -> PreviewRow(
                    name = map.fields[Field.NAME]?.let { i -> raw.getOrNull(i)?.trim() }
                        ?.takeIf { it.isNotEmpty() },
                    phone = null,
                    product = null,
                    problem = outcome.reason.label
                )
                is RowOutcome.Merged -> PreviewRow(
                    name = outcome.name,
                    phone = outcome.phone,
                    product = null,
                    problem = null
                )
            }
        }

    /**
     * The first non-blank value of [column] among the first 20 data rows, cut to
     * 30 characters. The phone column's sample is shown as a cleaned mobile number
     * when it reads as one.
     */
    fun sample(scan: FileScan, map: ColumnMap, column: Int): String? {
        var value: String? = null
        // The heading row is skipped when the map has headings, and only the first 20 data rows
        // are searched. A column that is blank in all of them gives null.
        for (raw in scan.first.drop(if (map.headings) 1 else 0).take(20)) {
            val v = raw.getOrNull(column)?.trim()?.takeIf { it.isNotEmpty() }
            if (v != null) {
                value = v
                break
            }
        }
        value ?: return null
        // Only the column mapped to the phone is cleaned, and when SoloPhone.mobile returns null
        // the raw text is kept.
        if (map.fields[Field.PHONE] == column) value = SoloPhone.mobile(value) ?: value
        // Longer values keep 29 characters plus the ellipsis, so the sample never exceeds 30. For
        // example, a 40-character value shows its first 29 then '…'.
        return if (value!!.length > 30) value.take(29) + "…" else value
    }

    /**
     * The file name's base with '_' → ' ' and runs of whitespace collapsed, cut to
     * 60 characters and trimmed; a blank result becomes "Imported list".
     */
    fun listName(fileName: String): String {
        // Drops any path before the last '/' and only the last extension, so 'north_leads.v2.csv'
        // gives 'north_leads.v2'.
        val base = fileName.substringAfterLast('/').let { name ->
            val dot = name.lastIndexOf('.')
            if (dot >= 0) name.substring(0, dot) else name
        }
        // The second trim removes a space that the 60-character cut can leave at the end.
        return base.replace('_', ' ')
            .replace(Regex("\\s+"), " ").trim().take(60).trim()
            .ifEmpty { "Imported list" }
    }

    /**
     * How many extra columns are kept, and how many are left out.
     */
    fun extrasText(map: ColumnMap): String? {
        val n = map.extras.size
        if (n == 0) return null
        // For example, 3 extras with 2 left out gives '3 more columns kept under More details.
        // …the rest (2) are left out.'
        var text = if (n == 1) "1 more column kept under More details."
        else "$n more columns kept under More details."
        if (map.extrasLeftOut > 0) text += " …the rest (${map.extrasLeftOut}) are left out."
        return text
    }
}
