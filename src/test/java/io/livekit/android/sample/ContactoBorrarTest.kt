/*
 * Deletes a contact from the main screen. The first confirmation is declined and keeps it. The
 * second is accepted and removes the contact, its stored photo and the whole conversation, ending
 * with a toast.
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
class ContactoBorrarTest {

    @Test
    fun borrarTrasConfirmarSeLlevaContactoFotoEHistorial() {
        val (senal, segundo) = Escenario.conSegundo()
        segundo.mandar("r-9", JSONObject().put("v", 1).put("k", "txt").put("t", "Hola"))
        assertTrue(Escenario.esperar { Mensajes.conversacion(segundo.yo.bh).isNotEmpty() })
        // Stores a photo for the contact, so its removal can be checked.
        Fotos.recibida(segundo.yo.bh, byteArrayOf(9, 9, 9))
        val a = Escenario.abrirPrincipal()
        Escenario.pulsar(a, "Borrar")
        // The negative button changes nothing.
        Escenario.botonDialogo(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("Segundo", X39App.agenda.contacto(segundo.yo.bh).nombre)
        Escenario.pulsar(a, "Borrar")
        Escenario.botonDialogo(AlertDialog.BUTTON_POSITIVE)
        assertNull(X39App.agenda.contacto(segundo.yo.bh))
        // The photo was sealed under "foto_" plus the contact's bh.
        assertNull(Boveda.abrir(Escenario.app, "foto_${segundo.yo.bh}"))
        assertTrue(Mensajes.conversacion(segundo.yo.bh).isEmpty())
        assertEquals("Contacto borrado", Escenario.ultimoToast())
        senal.parar()
    }
}
