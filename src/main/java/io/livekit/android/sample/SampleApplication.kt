package io.livekit.android.sample

import android.app.Application
import io.livekit.android.LiveKit
import io.livekit.android.util.LoggingLevel

class SampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        LiveKit.init(this)
        // Set after init, so SDK logging stays off for the app.
        LiveKit.loggingLevel = LoggingLevel.OFF
    }
}
