package my.com.valvilin.mobile.backup

/** Freshly made keys together with their recovery code. */
class NewKeys(val keys: BackupKeys, val code: String)
