/*
 * Checks the two ways to open a chat with a contact. The contact's Message button and the row in
 * the Messages tab both start X39ChatActivity with that contact's bh as EXTRA_BH.
 */
package io.livekit.android.sample

import android.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactoConversacionTest {

    @Test
    fun unaConversacionSeAbreDesdeElContactoYDesdeMensajes() {
        val (senal, segundo) = Escenario.conSegundo()
        Mensajes.enviar(segundo.yo.bh, "Primer mensaje")
        val a = Escenario.abrirPrincipal()
        Escenario.pulsar(a, "Mensaje")
        // Only the started intent is checked: the chat screen itself is not created.
        assertEquals(segundo.yo.bh, shadowOf(a).nextStartedActivity.getStringExtra(X39ChatActivity.EXTRA_BH))

        Escenario.pulsar(a, "Mensajes")
        // The last message in the list is prefixed "Tú: " when it is one's own.
        assertTrue(Escenario.textos(a).toString(), "Tú: Primer mensaje" in Escenario.textos(a))
        // Conversation rows are tagged with the contact's bh.
        Escenario.vistas(a.window.decorView).single { it.tag == segundo.yo.bh }.performClick()
        val chat = shadowOf(a).nextStartedActivity
        assertEquals(X39ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(segundo.yo.bh, chat.getStringExtra(X39ChatActivity.EXTRA_BH))
        senal.parar()
    }
}
