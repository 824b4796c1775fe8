/*
 * The foreground service that runs while work calls are made: the calling screen starts it while
 * the agent is clocked in and stops it at clock out and log out (and a Solo session's end), so the
 * app and its call monitor keep running while the phone's own call screen is in front. Its
 * ongoing notification brings the app back.
 */
package my.com.valvilin.mobile.calling

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import my.com.valvilin.mobile.MainActivity
import my.com.valvilin.mobile.R

class CallingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(CHANNEL, "Work calls", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_clock)
            .setContentTitle("Clocked in")
            .setContentText("Work calls are being watched. Tap to open the app.")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "calling"
        private const val NOTIFICATION_ID = 1

        /** Starts the service (once; a second start keeps the one running). */
        fun start(ctx: Context) {
            // The app may be in the background (a refresh), where Android refuses a start: the
            // next start from the screen puts it right.
            runCatching { ContextCompat.startForegroundService(ctx, Intent(ctx, CallingService::class.java)) }
        }

        /** Ends the service; nothing happens when it isn't running. */
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, CallingService::class.java))
        }
    }
}
