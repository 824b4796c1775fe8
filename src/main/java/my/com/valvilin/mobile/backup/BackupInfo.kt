/*
 * Groups an account, an app version and a time value named now.
 */
package my.com.valvilin.mobile.backup

data class BackupInfo(val account: String, val appVersion: String, val now: Long)
