package my.com.valvilin.mobile.local

/** How many lists, customers and calls were removed. */
data class RemoveCounts(val lists: Int, val customers: Int, val calls: Int)
