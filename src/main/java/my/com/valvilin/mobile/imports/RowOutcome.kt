package my.com.valvilin.mobile.imports

/** What becomes of one row of an imported file. */
sealed interface RowOutcome {
    /** The row gives a customer to add. */
    data class Add(val customer: ImportCustomer) : RowOutcome

    /** The row can't be used, for [reason]. */
    data class Skipped(val reason: Skip) : RowOutcome

    /** The row's number is already there, so the row goes into that customer. */
    data class Merged(val name: String?, val phone: String?) : RowOutcome
}
