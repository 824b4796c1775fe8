package my.com.valvilin.mobile

import my.com.valvilin.mobile.local.ListCustomers
import my.com.valvilin.mobile.local.SoloList

/** State of the Lists screen. */
data class ListsState(
    val lists: List<SoloList>? = null,
    val open: SoloList? = null,
    val query: String = "",
    val customers: ListCustomers? = null,
    val adding: AddState? = null,
    val importing: ImportState? = null,
    val page: SearchState? = null,
    val dialog: ListDialog? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val saved: String? = null,
    val imports: List<String> = emptyList(),
)
