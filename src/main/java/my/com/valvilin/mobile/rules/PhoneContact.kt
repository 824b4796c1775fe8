package my.com.valvilin.mobile.rules

/** A device contact with its numbers and labels. */
data class PhoneContact(
    val id: Long,
    val name: String?,
    val numbers: List<ContactNumber>,
    /** Empty when none are given. */
    val labels: Set<String> = emptySet(),
)
