package io.livekit.android.sample

import android.app.Application
import io.livekit.android.LiveKit
import io.livekit.android.util.LoggingLevel
import x39.wallet.android.NodoX39

class SampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        LiveKit.init(this)
        // Set after init, so SDK logging stays off for the app.
        LiveKit.loggingLevel = LoggingLevel.OFF
        // The wallet asks the app's tunnel whether it is up (its diagnosis of the X-39 node's route).
        NodoX39.tunelActivo = { TunelX39.arriba() }
    }
}
