package my.com.valvilin.mobile

import my.com.valvilin.mobile.backup.BackupHeader
import my.com.valvilin.mobile.backup.BackupLocks

/** Open a backup's locks. */
private suspend fun unlockKey(
    header: BackupHeader,
    by: String,
    secret: String?,
): ByteArray = BackupLocks.open(header.locks, by, secret)
