/*
 * Checks that a call made after a failed one joins a fresh room. A BusUi.Oyente installed as the
 * front screen answers every ring at once and records rooms and failure reasons in queues that the
 * test reads. The first call is made to fail by injecting a raw kem message with "v" 1 and empty
 * fields. The second call must then join the room the second phone reports, which differs from the
 * first.
 */
package io.livekit.android.sample

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LlamadaSegundaTest {

    /** The screen in front: it answers every ring and records the room each call joins. */
    private val salas = LinkedBlockingQueue<String>()
    private val fallos = LinkedBlockingQueue<String>()
    @Volatile private var callHash = ""
    private val delante = object : BusUi.Oyente {
        override fun enLinea(si: Boolean) {}
        override fun sonando(bhOtro: String, nombre: String, callHash: String, conVideo: Boolean) {
            this@LlamadaSegundaTest.callHash = callHash
            // Accepting inside sonando answers the call with no screen involved.
            X39App.nucleo.aceptar()
        }
        override fun lista(claveBase64: String, sas: String, token: String, room: String, soyLlamante: Boolean,
            bhOtro: String, nombreOtro: String, conVideo: Boolean) { salas.add(room) }
        override fun colgado() {}
        override fun fallo(motivo: String) { fallos.add(motivo) }
    }

    @Test
    fun unaLlamadaTrasOtraFallidaUsaElTokenNuevo() {
        val (senal, segundo) = Escenario.conSegundo()
        // Set before the first ring so that the ring reaches this listener.
        BusUi.oyente = delante
        segundo.nucleo.llamar(X39App.identidad.bh, false)
        assertTrue(Escenario.esperar { salas.isNotEmpty() })
        val primera = salas.poll()
        assertEquals(primera, segundo.sala)

        // The first call fails on the app's side: a kem of another protocol version reaches it.
        segundo.nucleo.enviarCrudo(JSONObject().put("type", "kem").put("v", 1).put("call_hash", callHash)
            .put("from", segundo.yo.bh).put("to", X39App.identidad.bh).put("ts", "").put("ct", "").put("sig", "").toString())
        // The app reports "x39:version_incompatible" for the injected message, which ends the
        // first call on its side.
        assertTrue(Escenario.esperar { fallos.isNotEmpty() })
        assertEquals("x39:version_incompatible", fallos.poll())

        // Events of the first call are cleared so the "lista:" poll below belongs to the second
        // call.
        segundo.eventos.clear()
        segundo.nucleo.llamar(X39App.identidad.bh, false)
        assertTrue(Escenario.esperar { salas.isNotEmpty() })
        val segunda = salas.poll()
        assertTrue(segundo.eventos.poll(10, TimeUnit.SECONDS)!!.startsWith("lista:"))
        // A different room name shows that the second call used the new token and not the one left
        // over from the failed call.
        assertNotEquals(primera, segunda)
        assertEquals(segundo.sala, segunda)
        senal.parar()
    }
}
