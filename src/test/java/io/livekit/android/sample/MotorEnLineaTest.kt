/*
 * Tests the connection engine. The app registers and shows "X39 · En línea", then notices the
 * server stopping and shows it is reconnecting. It comes back once a new server listens on the
 * same port. A text written while offline is sent after the reconnection and reaches the second
 * phone.
 */
package io.livekit.android.sample

import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MotorEnLineaTest {

    @Test
    fun seRegistraSeCaeYVuelveCuandoVuelveElServidor() {
        var senal = Escenario.servidor()
        // The port is kept so the replacement server listens where the app already tries to
        // connect.
        val puerto = senal.puerto()
        Escenario.arrancar(senal)
        assertTrue(Escenario.esperar { BusUi.enLinea })
        assertTrue(Escenario.notificaciones().toString(), "X39 · En línea" in Escenario.notificaciones())

        senal.parar()
        assertTrue(Escenario.esperar { !BusUi.enLinea })
        assertTrue(Escenario.notificaciones().toString(), "X39 · Sin conexión: reconectando…" in Escenario.notificaciones())

        // A text written while offline stays queued and goes out once the line is back.
        val segundo = SegundoTelefono(Escenario.servidor(puerto = puerto).also { senal = it })
        segundo.conocerALaApp()
        X39App.agenda.guardar("Segundo", segundo.yo.sigPk, segundo.kemPk)
        // The message below must be written while the app is still offline.
        assertFalse(BusUi.enLinea)
        val m = Mensajes.enviar(segundo.yo.bh, "escrito sin línea")
        segundo.conectar()
        // Allows a longer wait than the other checks for the reconnection itself.
        assertTrue(Escenario.esperar(20) { BusUi.enLinea })
        assertTrue(Escenario.esperar {
            Mensajes.conversacion(segundo.yo.bh).single { it.id == m.id }.estado == Mensajes.Estado.ENVIADO
        })
        assertEquals("escrito sin línea", segundo.abiertos.poll(10, TimeUnit.SECONDS)!!.second.getString("t"))
        senal.parar()
    }
}
