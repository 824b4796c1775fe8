/*
 * Gathers the callbacks as constructor properties, so a caller names only the handlers it needs
 * and leaves the rest at their defaults. Being a data class, it compares two instances property by
 * property, checking whether each pair of function objects is equal.
 */
package my.com.valvilin.mobile.ui

import my.com.valvilin.mobile.BackupScreen

/**
 * BackupActions — the handlers for the Backup & restore screens, kept in one object.
 * Every handler defaults to doing nothing.
 */

data class BackupActions(
        val leave: () -> Unit = {},
        val back: () -> Unit = {},
        val open: (BackupScreen) -> Unit = {},
        val setUp: (String, String) -> Unit = { _, _ -> },
        val codeSaved: () -> Unit = {},
        val newCode: (String) -> Unit = {},
        val changePassphrase: (Boolean, String, String, String) -> Unit = { _, _, _, _ -> },
        val saveTo: () -> Unit = {},
        val pickFile: () -> Unit = {},
        val useCode: (Boolean) -> Unit = {},
        val unlock: (String) -> Unit = {},
        val restore: () -> Unit = {},
        val driveConnect: () -> Unit = {},
        val driveBackUpNow: () -> Unit = {},
        // whether a backup is allowed to use mobile data
        val driveMobileData: (Boolean) -> Unit = {},
        val driveDisconnect: () -> Unit = {},
        val driveFind: () -> Unit = {},
        val drivePick: (String) -> Unit = {},
        val pickAgain: () -> Unit = {},
        val upgrade: (String, String, Boolean) -> Unit = { _, _, _ -> },

) {
        // Returns a new instance built with copy in which only leave is replaced. Every other
        // handler, back included, keeps the same function reference as this instance.
        fun copyWith(leave: () -> Unit): BackupActions = copy(leave = leave)
}
