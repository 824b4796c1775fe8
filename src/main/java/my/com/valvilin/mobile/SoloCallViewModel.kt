package my.com.valvilin.mobile

import android.app.Application

/** Solo's call screen model. */
class SoloCallViewModel(app: Application) : AppViewModel(app, true)
