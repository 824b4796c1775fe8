/*
 * The service that runs while work calls are made. Only its stop is called so far (when a Solo
 * session ends); the Team calling issue starts it.
 */
package my.com.valvilin.mobile.calling

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class CallingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** Ends the service; nothing happens when it isn't running. */
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, CallingService::class.java))
        }
    }
}
