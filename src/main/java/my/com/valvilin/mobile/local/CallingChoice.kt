package my.com.valvilin.mobile.local

/** The calling list as the screen shows it: the chosen list (null = every list), its name, the due
 *  callbacks waiting in other lists, and whether a choice whose list was deleted was just cleared. */
data class CallingChoice(
    val listId: Long?,
    val listName: String?,
    val otherDueCallbacks: Int,
    val stale: Boolean,
)
