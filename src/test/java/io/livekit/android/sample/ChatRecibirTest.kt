/*
 * Checks that a message arriving while its chat is open appears on screen without reopening the
 * chat, and that it raises no "Mensaje nuevo" notification.
 */
package io.livekit.android.sample

import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatRecibirTest {

    @Test
    fun loQueLlegaConLaSalaAbiertaApareceSinReabrirYSinAviso() {
        val (senal, segundo) = Escenario.conSegundo()
        val chat = Escenario.abrirChat(segundo.yo.bh)
        segundo.mandar("r-2", JSONObject().put("v", 1).put("k", "txt").put("t", "¿Me ves?"))
        assertTrue(Escenario.esperar { "¿Me ves?" in Escenario.textos(chat) })
        // The notification texts are read as title and text joined together, so a prefix match is
        // enough.
        assertTrue(Escenario.notificaciones().none { it.startsWith("Mensaje nuevo") })
        senal.parar()
    }
}
