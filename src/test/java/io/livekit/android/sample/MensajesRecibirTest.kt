/*
 * Tests receiving text. A text the second phone sends with id "m-1" and "b" 300 lands in the
 * history as RECIBIDO with borrarTras 300. It raises a notification and is acknowledged with a
 * "recibido" receipt listing its id. Marking the conversation read sends a "leido" receipt for the
 * same id and sets leidoEn.
 */
package io.livekit.android.sample

import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MensajesRecibirTest {
    private lateinit var senal: org.x39.senal.ServidorSenal
    private lateinit var segundo: SegundoTelefono

    @Before
    fun enLineaConElSegundoTelefono() {
        Escenario.conSegundo().let { senal = it.first; segundo = it.second }
    }

    @After
    fun parar() = senal.parar()

    private fun estado(id: String) = Mensajes.conversacion(segundo.yo.bh).single { it.id == id }.estado

    @Test
    fun unTextoRecibidoQuedaEnElHistorialAvisaYSeAcusaSuLectura() {
        // "k" is the kind, "t" the text, and "b" becomes the message's borrarTras, as asserted
        // below.
        segundo.mandar("m-1", JSONObject().put("v", 1).put("k", "txt").put("t", "Llego tarde").put("b", 300))
        assertTrue(Escenario.esperar { Mensajes.conversacion(segundo.yo.bh).any { it.texto == "Llego tarde" } })
        // single requires the conversation to hold exactly this one message.
        val m = Mensajes.conversacion(segundo.yo.bh).single()
        assertEquals(Mensajes.Estado.RECIBIDO, m.estado)
        assertEquals(300L, m.borrarTras)
        assertTrue(Escenario.notificaciones().toString(), "Mensaje nuevo de Segundo" in Escenario.notificaciones())
        val recibido = segundo.abiertos.poll(10, TimeUnit.SECONDS)!!.second
        assertEquals("recibido", recibido.getString("k"))
        // "r" is an array, so one receipt can cover several ids; only the first is checked here.
        assertEquals("m-1", recibido.getJSONArray("r").getString(0))

        Mensajes.marcarLeidos(segundo.yo.bh)
        val leido = segundo.abiertos.poll(10, TimeUnit.SECONDS)!!.second
        assertEquals("leido", leido.getString("k"))
        assertEquals("m-1", leido.getJSONArray("r").getString(0))
        // takeIf turns a zero leidoEn into null, so assertNotNull requires a positive reading
        // time.
        assertNotNull(Mensajes.conversacion(segundo.yo.bh).single().leidoEn.takeIf { it > 0 })
    }
}
