/*
 * Types in the chat and presses Send. Checks that whitespace-only text is not sent, that real text
 * clears the field and reaches the second phone, and that the shown state goes from sent to
 * delivered once a "recibido" notice comes back.
 */
package io.livekit.android.sample

import android.widget.EditText
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatEscribirTest {

    @Test
    fun loEscritoSaleYPasaPorSusEstadosYUnTextoVacioNo() {
        val (senal, segundo) = Escenario.conSegundo()
        val chat = Escenario.abrirChat(segundo.yo.bh)
        val campo = Escenario.vistas(chat.window.decorView).filterIsInstance<EditText>().single()

        // Blank text counts as empty: nothing is stored.
        campo.setText("   ")
        Escenario.pulsar(chat, "Enviar")
        assertTrue(Mensajes.conversacion(segundo.yo.bh).isEmpty())

        campo.setText("¿Cenamos juntos?")
        Escenario.pulsar(chat, "Enviar")
        assertEquals("", campo.text.toString())
        // The id from the opened payload is the one the delivery notice has to name.
        val (id, carga) = segundo.abiertos.poll(10, TimeUnit.SECONDS)!!
        assertEquals("¿Cenamos juntos?", carga.getString("t"))
        assertTrue(Escenario.esperar { "enviado" in Escenario.textos(chat) })
        segundo.mandarAviso("recibido", id)
        // The notice moves the shown state on to "entregado".
        assertTrue(Escenario.esperar { "entregado" in Escenario.textos(chat) })
        senal.parar()
    }
}
