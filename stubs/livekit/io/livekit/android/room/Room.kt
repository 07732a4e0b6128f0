// Stand-in for the LiveKit Android SDK's room (see io.livekit.android.LiveKit). It keeps the state
// of the calls the call screen makes: connect with the server's URL and a token (the room and the
// participant are the token's), the shared end-to-end key, the local microphone and camera, and
// disconnect. No media flows: WebRTC is the SDK's part, not here.
package io.livekit.android.room

import android.util.Base64
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import org.json.JSONObject

class Room internal constructor() {
    enum class State { DISCONNECTED, CONNECTED }

    @Volatile var state: State = State.DISCONNECTED
        private set
    /** The room the token names. */
    @Volatile var name: String? = null
        private set
    @Volatile var url: String? = null
        private set
    /** The shared end-to-end key every participant encrypts with. */
    @Volatile var e2eeSharedKey: String? = null
        private set
    val localParticipant = LocalParticipant()

    fun setE2EESharedKey(clave: String) {
        e2eeSharedKey = clave
    }

    /** Joins the room the token names; a URL that is not ws(s):// or a token that is not a JWT with a room fails. */
    fun connect(url: String, token: String) {
        require(url.startsWith("ws://") || url.startsWith("wss://")) { "URL de LiveKit no válida: $url" }
        val partes = token.split('.')
        require(partes.size == 3) { "el token no es un JWT" }
        val carga = JSONObject(String(Base64.decode(partes[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        val sala = carga.optString("room").ifEmpty { carga.optJSONObject("video")?.optString("room").orEmpty() }
        require(sala.isNotEmpty()) { "el token no nombra sala" }
        this.url = url
        name = sala
        localParticipant.identity = Participant.Identity(carga.optString("sub"))
        state = State.CONNECTED
    }

    fun disconnect() {
        localParticipant.setMicrophoneEnabled(false)
        localParticipant.setCameraEnabled(false)
        state = State.DISCONNECTED
    }
}
