/*
 * Walks call attempts through four failures, each checked by the reason shown on screen. The
 * failures are an unknown hash, a refusal by the second phone, the second phone busy with a third,
 * and the second phone disconnected. All attempts share one screen and one signal server, so each
 * case relies on the previous call having ended.
 */
package io.livekit.android.sample

import android.Manifest
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LlamadaFallosTest {

    @Test
    fun cadaFalloDiceSuMotivoYTerminaLaLlamada() {
        val (senal, segundo) = Escenario.conSegundo()
        // The microphone is granted up front so a permission prompt cannot hold back the audio
        // calls.
        shadowOf(Escenario.app as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = Escenario.abrirPrincipal()
        // A local helper that reports whether the text appeared on screen within esperar's wait.
        fun enPantalla(t: String) = Escenario.esperar { t in Escenario.textos(a) }

        // Sixty-four zeros form a hash of the expected length that matches no saved contact.
        a.iniciarLlamada("0".repeat(64), "Nadie", false)
        assertTrue(enPantalla("Ese contacto no está en tu agenda"))

        // Rejected by the other side: the calling state ends.
        a.iniciarLlamada(segundo.yo.bh, "Segundo", false)
        assertEquals("sonando:audio", segundo.eventos.poll(10, TimeUnit.SECONDS))
        segundo.nucleo.rechazar()
        assertTrue(enPantalla("Segundo ha colgado"))

        // Busy in another call: the server's error shows its reason.
        val tercero = SegundoTelefono(senal).apply { conectar() }
        // The second and third phones save each other by signing key only, which is enough for
        // them to ring each other.
        segundo.agenda.guardar("Tercero", tercero.yo.sigPk)
        tercero.agenda.guardar("Segundo", segundo.yo.sigPk)
        segundo.nucleo.llamar(tercero.yo.bh, false)
        assertTrue(tercero.eventos.poll(10, TimeUnit.SECONDS)!!.startsWith("sonando"))
        a.iniciarLlamada(segundo.yo.bh, "Segundo", false)
        // Only the word "ocupado" is required, so the exact wording of the server's error can
        // vary.
        assertTrue(enPantalla("ocupado"))

        // Not connected.
        segundo.nucleo.parar()
        // Gives the server time to see the second phone leave before the call is tried.
        Thread.sleep(500)
        a.iniciarLlamada(segundo.yo.bh, "Segundo", false)
        assertTrue(enPantalla("No está conectado ahora"))
        senal.parar()
    }
}
