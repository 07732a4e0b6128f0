// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which cannot be had here:
// its WebRTC dependencies are not served and LiveKit.init loads WebRTC's native library.
// It holds only the members the app calls; init has no native library to load.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.util.LoggingLevel

object LiveKit {
    @Volatile
    var loggingLevel: LoggingLevel = LoggingLevel.INFO

    fun init(context: Context) {
        context.applicationContext
    }

    /** A new room, not yet connected. */
    fun create(context: Context): Room {
        context.applicationContext
        return Room()
    }
}
