package my.com.valvilin.mobile.local

/** What deleting a list took with it: [customers] customers and [calls] call rows. */
data class ListDeleteCounts(val customers: Int, val calls: Int)
