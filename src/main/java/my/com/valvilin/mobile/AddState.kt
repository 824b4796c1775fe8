package my.com.valvilin.mobile

/** State of the add-a-customer form: the picked list, whether it is saving, and its error. */
data class AddState(
    val listId: Long?,
    val busy: Boolean = false,
    val error: String? = null,
)
