package my.com.valvilin.mobile

import my.com.valvilin.mobile.backup.BackupKeys
import my.com.valvilin.mobile.backup.BackupLocks
import my.com.valvilin.mobile.backup.NewKeys

/** The locks step of changing the backup passphrase. */
private suspend fun changePassphraseKeys(
    keys: BackupKeys,
    by: String,
    secret: String,
    passphrase: String,
): NewKeys = BackupLocks.changePassphrase(keys, by, secret, passphrase)
