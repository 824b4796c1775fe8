/*
 * A phone account calls can be placed on, with the text the SIM choice shows for it.
 */
package my.com.valvilin.mobile.calling

import android.annotation.SuppressLint
import android.content.Context
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/** [slot] is the account's place in the phone's list (0 = first SIM); [label] is what the choice shows. */
data class Sim(val handle: PhoneAccountHandle, val slot: Int, val label: String) {
    companion object {
        /** The phone's call-capable accounts; empty when they can't be read (no permission). */
        @SuppressLint("MissingPermission")
        fun all(ctx: Context): List<Sim> = runCatching {
            val tm = ctx.getSystemService(TelecomManager::class.java)!!
            tm.callCapablePhoneAccounts.mapIndexed { i, handle ->
                val name = tm.getPhoneAccount(handle)?.label?.toString()?.takeIf { it.isNotBlank() }
                Sim(handle, i, "SIM ${i + 1}" + (name?.let { " · $it" } ?: ""))
            }
        }.getOrDefault(emptyList())
    }
}
