/*
 * The app's Application: sets up Graph before any screen or worker runs, tells Graph when the app
 * comes to the front, and gives WorkManager its configuration, so the workers start on demand.
 */
package my.com.valvilin.mobile

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.work.Configuration

class IchiriinApplication : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        Graph.init(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            private var started = 0
            override fun onActivityStarted(activity: Activity) { if (started++ == 0) Graph.cameToFront() }
            override fun onActivityStopped(activity: Activity) { started-- }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
