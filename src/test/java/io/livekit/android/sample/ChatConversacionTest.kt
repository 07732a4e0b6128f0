/*
 * Sets up a conversation with one incoming and one outgoing message, then opens the chat. The
 * history must show both with their state, the room is marked open, and the incoming one gets a
 * read time. The read notice reaches the sender with the id of the message that was read.
 */
package io.livekit.android.sample

import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatConversacionTest {

    @Test
    fun abrirMuestraElHistorialConEstadosYAvisaDeLaLectura() {
        val (senal, segundo) = Escenario.conSegundo()
        segundo.mandar("r-1", JSONObject().put("v", 1).put("k", "txt").put("t", "Hola desde el segundo"))
        assertTrue(Escenario.esperar { Mensajes.conversacion(segundo.yo.bh).isNotEmpty() })
        // A received message is acknowledged at once with a "recibido" payload.
        assertEquals("recibido", segundo.abiertos.poll(10, TimeUnit.SECONDS)!!.second.getString("k"))
        val mio = Mensajes.enviar(segundo.yo.bh, "Respuesta")
        assertTrue(Escenario.esperar { Mensajes.conversacion(segundo.yo.bh).single { it.id == mio.id }.estado == Mensajes.Estado.ENVIADO })
        // Drops the payload of "Respuesta" itself, so the next poll returns the read notice.
        segundo.abiertos.poll(10, TimeUnit.SECONDS)

        val chat = Escenario.abrirChat(segundo.yo.bh)
        val textos = Escenario.textos(chat)
        assertTrue(textos.toString(), "Hola desde el segundo" in textos)
        assertTrue(textos.toString(), "Respuesta" in textos)
        assertTrue(textos.toString(), "enviado" in textos)
        assertEquals(segundo.yo.bh, Mensajes.salaAbierta)
        // Only the other side's message is marked read.
        assertTrue(Mensajes.conversacion(segundo.yo.bh).single { !it.mio }.leidoEn > 0)
        val leido = segundo.abiertos.poll(10, TimeUnit.SECONDS)!!.second
        assertEquals("leido", leido.getString("k"))
        // "r" lists the ids that were read. Here it holds the incoming message's id, r-1.
        assertEquals("r-1", leido.getJSONArray("r").getString(0))
        senal.parar()
    }
}
