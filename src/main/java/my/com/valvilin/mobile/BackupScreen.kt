package my.com.valvilin.mobile

/** Where the backup page stands. */
enum class BackupScreen { MAIN, SETUP, CODE, NEW_CODE, CHANGE, RESTORE, UPGRADE }
