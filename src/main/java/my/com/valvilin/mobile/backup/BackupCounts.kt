package my.com.valvilin.mobile.backup

import kotlinx.serialization.Serializable

// How many lists, customers, calls, dnc entries and templates a backup holds.
@Serializable
data class BackupCounts(
    val lists: Int,
    val customers: Int,
    val calls: Int,
    val dnc: Int,
    val templates: Int,
)
