package my.com.valvilin.mobile

import my.com.valvilin.mobile.backup.BackupLocks
import my.com.valvilin.mobile.backup.NewKeys

/** The first-time set-up of the keys. */
private suspend fun setUpKeys(passphrase: String?): NewKeys = BackupLocks.setUp(passphrase)
