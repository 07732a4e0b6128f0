/*
 * Checks the server settings on the settings tab. Save rejects a malformed signalling URL and
 * leaves the stored one unchanged. A valid URL with a pin is stored, and the engine moves to that
 * server. The old server is stopped before the wait, so being online again can only come from the
 * new one.
 */
package io.livekit.android.sample

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AjustesServidorTest {

    @Test
    fun otraUrlSeGuardaYElMotorSeConectaAlliYUnaMalFormadaNo() {
        // The app starts out registered on this server, and its URL is the one that must survive
        // the bad save.
        val viejo = Escenario.servidor()
        Escenario.arrancar(viejo)
        assertTrue(Escenario.esperar { BusUi.enLinea })
        val nuevo = Escenario.servidor(pin = "2468")
        val a = Escenario.abrirPrincipal(Pestana.AJUSTES)
        val campos = Escenario.vistas(a.window.decorView).filterIsInstance<EditText>()
        // The fields are matched by position: the first EditText holds the URL and the second
        // holds the pin.
        val (senal, pin) = campos

        // Without the colon after the scheme, the text is rejected: the field gets an error and
        // Config keeps the old URL.
        senal.setText("http//127.0.0.1:${nuevo.puerto()}")
        Escenario.pulsar(a, "Guardar")
        assertNotNull(senal.error)
        assertEquals("ws://127.0.0.1:${viejo.puerto()}", Config.urlSenal(a))

        senal.setText("ws://127.0.0.1:${nuevo.puerto()}")
        pin.setText("2468")
        Escenario.pulsar(a, "Guardar")
        assertEquals("Guardado: la conexión se reinicia", Escenario.ultimoToast())
        assertEquals("ws://127.0.0.1:${nuevo.puerto()}", Config.urlSenal(a))
        viejo.parar()
        // Fifteen seconds instead of the default ten, because the connection has to restart
        // against the new server.
        assertTrue(Escenario.esperar(15) { BusUi.enLinea && X39App.nucleo.conectado() })
        // The second phone on the new server reaches the app there.
        val segundo = SegundoTelefono(nuevo, pin = "2468").apply { conocerALaApp(); conectar() }
        // The app must know the second phone's keys before its message can be sealed for it.
        X39App.agenda.guardar("Segundo", segundo.yo.sigPk, segundo.kemPk)
        val m = Mensajes.enviar(segundo.yo.bh, "ya por el servidor nuevo")
        assertTrue(Escenario.esperar { Mensajes.conversacion(segundo.yo.bh).single { it.id == m.id }.estado == Mensajes.Estado.ENVIADO })
        assertFalse(viejo.puerto() == nuevo.puerto())
        nuevo.parar()
    }
}
