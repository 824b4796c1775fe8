/*
 * Holds the counts from one import and turns them into a single message for the user that names
 * only the skip reasons with a count above zero.
 */
package my.com.valvilin.mobile.local

/** What one import added and skipped. */
data class ImportSummary(
    val added: Int,
    val onPhone: Int, // already on the phone
    val dnc: Int, // on Do not call
    val full: Int = 0, // over the list limit
) {
    fun text(): String {
        val skipped = buildList {
            if (onPhone > 0) add("$onPhone already on the phone")
            if (dnc > 0) add("$dnc on Do not call")
            if (full > 0) add("$full over the ${"%,d".format(SoloLists.CUSTOMERS_MAX)} limit")
        }
        // With no skips the tail is empty, so added=3 gives "Added 3."; with onPhone=2 and dnc=1
        // it gives "Added 3. Skipped: 2 already on the phone, 1 on Do not call."
        val tail = if (skipped.isEmpty()) "" else " Skipped: ${skipped.joinToString(", ")}."
        return "Added $added.$tail"
    }
}
