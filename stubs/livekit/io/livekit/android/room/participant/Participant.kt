// Stand-in for the LiveKit Android SDK's participant (see io.livekit.android.LiveKit).
package io.livekit.android.room.participant

abstract class Participant {
    @Volatile var identity: Identity? = null
        internal set

    @JvmInline
    value class Identity(val value: String)
}
