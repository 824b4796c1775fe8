package my.com.valvilin.mobile.backup

/** A data key together with the locks that can unlock it. */
class BackupKeys(val key: ByteArray, val locks: List<BackupLock>)
