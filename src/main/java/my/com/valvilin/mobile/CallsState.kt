package my.com.valvilin.mobile

import my.com.valvilin.mobile.local.CallFilter
import my.com.valvilin.mobile.local.MyCall

/** State of a calls list for one filter. */
data class CallsState(
    val filter: CallFilter,
    /** Result pairs for the filter. */
    val results: List<Pair<String, String>> = emptyList(),
    val calls: List<MyCall>? = null,
    val total: Int = 0,
    val loading: Boolean = false,
)
