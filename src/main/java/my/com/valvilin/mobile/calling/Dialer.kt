/*
 * Places a call by handing a tel: URI to the Telecom service. When a SIM is given, its account
 * handle goes into the extras.
 */
package my.com.valvilin.mobile.calling

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.TelecomManager

/**
 * Places the call through Telecom, optionally on the given SIM's phone account.
 */
object Dialer {
    @SuppressLint("MissingPermission")
    fun place(ctx: Context, number: String, sim: Sim?) {
        val tm = ctx.getSystemService(TelecomManager::class.java)!!
        val extras = Bundle()
        // With a null sim the extras stay empty, and the system chooses the account.
        sim?.let { extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it.handle) }
        tm.placeCall(Uri.fromParts("tel", number, null), extras)
    }
}
