package my.com.valvilin.mobile

import my.com.valvilin.mobile.backup.BackupKeys
import my.com.valvilin.mobile.backup.BackupLocks
import my.com.valvilin.mobile.backup.NewKeys

/** The new-code re-wrap of the keys. */
private suspend fun newCodeKeys(
    keys: BackupKeys,
    passphrase: String?,
): NewKeys = BackupLocks.newCode(keys, passphrase)
