/*
 * Holds the permission lists used by the calling code and filters them down to those not yet
 * granted, using Context.has. The lists are fixed once, when the object is first used.
 */
package my.com.valvilin.mobile.calling

import android.Manifest
import android.content.Context
import android.os.Build

/**
 * Phone permissions, one place.
 *
 * CALL_PHONE + READ_PHONE_STATE are required to place calls; the rest are optional.
 */
object PhonePermissions {
    val required = listOf(
        Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_PHONE_STATE,
    )

    val optional = buildList {
        add(Manifest.permission.READ_CALL_LOG)
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // devices never ask for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Keeps the list order, giving an empty list only when both CALL_PHONE and READ_PHONE_STATE
     * are granted.
     */
    fun missingRequired(ctx: Context) = required.filterNot { ctx.has(it) }

    /**
     * Required and optional permissions not yet granted; [removeCallLog] also asks for
     * WRITE_CALL_LOG.
     */
    fun missingAny(ctx: Context, removeCallLog: Boolean = false) = (
        required + optional +
            if (removeCallLog) listOf(Manifest.permission.WRITE_CALL_LOG) else emptyList()
        ).filterNot { ctx.has(it) }

    /**
     * Removing a call from the log needs both read and write access to it.
     */
    fun canRemoveFromLog(ctx: Context) =
        ctx.has(Manifest.permission.READ_CALL_LOG) &&
            ctx.has(Manifest.permission.WRITE_CALL_LOG)
}
