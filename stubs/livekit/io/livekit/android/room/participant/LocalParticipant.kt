// Stand-in for the LiveKit Android SDK's local participant (see io.livekit.android.LiveKit): it keeps
// whether the microphone and the camera are published.
package io.livekit.android.room.participant

class LocalParticipant : Participant() {
    @Volatile var isMicrophoneEnabled: Boolean = false
        private set
    @Volatile var isCameraEnabled: Boolean = false
        private set

    fun setMicrophoneEnabled(si: Boolean) { isMicrophoneEnabled = si }
    fun setCameraEnabled(si: Boolean) { isCameraEnabled = si }
}
