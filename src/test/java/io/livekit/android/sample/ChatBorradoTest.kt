/*
 * Sets a five-minute delete-after-read timer for one contact and checks that the timer goes out
 * with the next message. Checks that a text received while the chat is open, with a three-second
 * timer from its sender, leaves both the screen and the stored conversation.
 */
package io.livekit.android.sample

import android.widget.EditText
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChatBorradoTest {

    @Test
    fun elTemporizadorDelContactoViajaYLoLeidoSeVaAlVencer() {
        val (senal, segundo) = Escenario.conSegundo()
        val chat = Escenario.abrirChat(segundo.yo.bh)
        Escenario.pulsar(chat, "Borrar tras leer")
        val lista = (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView
        val opcion = chat.getString(Mensajes.Borrado.MIN5.opcion)
        // The option is picked by its localised text, as in the settings list.
        lista.performItemClick(null, (0 until lista.count).first { lista.getItemAtPosition(it) == opcion }, 0)
        assertEquals(Mensajes.Borrado.MIN5, Mensajes.borradoDe(segundo.yo.bh))

        Escenario.vistas(chat.window.decorView).filterIsInstance<EditText>().single().setText("Se borra solo")
        Escenario.pulsar(chat, "Enviar")
        // Five minutes is 300 seconds, and that value travels in the payload's "b".
        assertEquals(300L, segundo.abiertos.poll(10, TimeUnit.SECONDS)!!.second.getLong("b"))

        // A text read here while open, with a three-second timer from its sender, goes away.
        segundo.mandar("r-3", JSONObject().put("v", 1).put("k", "txt").put("t", "Efímero").put("b", 3))
        // esperar runs the main looper with the real clock, so the three-second timer can run out
        // inside its ten-second wait.
        assertTrue(Escenario.esperar { "Efímero" in Escenario.textos(chat) })
        assertTrue(Escenario.esperar { "Efímero" !in Escenario.textos(chat) })
        // The message leaves the store as well, not just the view.
        assertTrue(Mensajes.conversacion(segundo.yo.bh).none { it.texto == "Efímero" })
        senal.parar()
    }
}
