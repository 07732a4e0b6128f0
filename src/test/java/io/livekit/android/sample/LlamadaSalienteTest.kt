/*
 * Tests outgoing voice and video calls from the main screen. llamarYQueConteste presses a call
 * button and checks the ringing on both sides. The second phone then accepts, and the helper waits
 * until the screen has joined the caller's connected room with matching SAS words and the
 * microphone on. A voice call ended by the other side comes first, then a video call ended here.
 * Both times the room must end DISCONNECTED, with a closing message that depends on who hung up.
 */
package io.livekit.android.sample

import android.Manifest
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import io.livekit.android.room.Room

/** Outgoing calls: the second phone answers by its own NucleoLlamadas. */
@RunWith(RobolectricTestRunner::class)
class LlamadaSalienteTest {

    /** Calls the second phone with [boton]; it answers; both reach the same key and SAS. */
    private fun llamarYQueConteste(a: X39CallActivity, segundo: SegundoTelefono, boton: String, medio: String): Room {
        // first takes the earliest button with that label in tree order.
        Escenario.vistas(a.window.decorView).first { it is android.widget.Button && it.text == boton }.performClick()
        assertTrue("Llamando a Segundo…" in Escenario.textos(a))
        // The second phone's event names the medium asked for: "audio" for "Llamar", "video" for
        // "Videollamada".
        assertEquals("sonando:$medio", segundo.eventos.poll(10, TimeUnit.SECONDS))
        segundo.nucleo.aceptar()
        assertTrue(segundo.eventos.poll(10, TimeUnit.SECONDS)!!.startsWith("lista:"))
        // The room is joined only after the answer, so it is polled.
        assertTrue(Escenario.esperar { a.sala != null })
        val sala = a.sala!!
        assertEquals(segundo.sala, sala.name)
        assertEquals(Room.State.CONNECTED, sala.state)
        assertTrue(Escenario.textos(a).toString(),
            "Comprobad que os salen las mismas palabras: ${segundo.sas}" in Escenario.textos(a))
        assertTrue(sala.localParticipant.isMicrophoneEnabled)
        return sala
    }

    @Test
    fun vozYVideoHastaLaSalaYColgarEnCualquierLadoTerminaEnLosDos() {
        val (senal, segundo) = Escenario.conSegundo()
        Config.guardar(Escenario.app, Config.urlSenal(Escenario.app), "", "ws://127.0.0.1:7880")
        // Both permissions are granted so neither button stops at a prompt.
        shadowOf(Escenario.app as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val a = Escenario.abrirPrincipal()

        val voz = llamarYQueConteste(a, segundo, "Llamar", "audio")
        assertFalse(voz.localParticipant.isCameraEnabled)
        assertTrue("Llamada cifrada de extremo a extremo" in Escenario.textos(a))
        // The other side hangs up: the room is left here too.
        segundo.nucleo.colgar()
        assertTrue(Escenario.esperar { a.sala == null })
        assertEquals(Room.State.DISCONNECTED, voz.state)
        assertTrue("Segundo ha colgado" in Escenario.textos(a))
        // Leftover events of the first call are cleared so that the video call's polls read only
        // its own events.
        segundo.eventos.clear()

        // The contacts tab is opened again to reach the call buttons after the first call.
        Escenario.pulsar(a, "Contactos")
        val video = llamarYQueConteste(a, segundo, "Videollamada", "video")
        assertTrue(video.localParticipant.isCameraEnabled)
        assertTrue("Videollamada cifrada de extremo a extremo" in Escenario.textos(a))
        Escenario.pulsar(a, "Colgar")
        assertEquals("colgado", segundo.eventos.poll(10, TimeUnit.SECONDS))
        assertTrue(Escenario.esperar { a.sala == null })
        assertEquals(Room.State.DISCONNECTED, video.state)
        assertTrue("Llamada con Segundo finalizada" in Escenario.textos(a))
        // No further event arrives within half a second, so hanging up here is reported to the
        // other side once.
        assertNull(segundo.eventos.poll(500, TimeUnit.MILLISECONDS))
        senal.parar()
    }
}
