/*
 * Adds contacts by pasting an identity on the contacts tab. An empty name, an invalid identity and
 * the app's own identity are each refused with a toast, and nothing is stored. A valid identity is
 * saved unverified, and the fingerprint dialog decides: accepting verifies the contact and sends
 * the app's photo, and rejecting leaves it unverified.
 */
package io.livekit.android.sample

import android.app.AlertDialog
import android.widget.EditText
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactoPegarTest {

    /**
     * Fills the first EditText with the name and the second with the identity, then saves.
     */
    private fun anadir(a: X39CallActivity, nombre: String, identidad: String) {
        val campos = Escenario.vistas(a.window.decorView).filterIsInstance<EditText>()
        campos[0].setText(nombre)
        campos[1].setText(identidad)
        Escenario.pulsar(a, "Guardar contacto")
    }

    @Test
    fun pegarUnaIdentidadGuardaSinVerificarYLasHuellasDeciden() {
        val senal = Escenario.servidor()
        Escenario.arrancar(senal)
        assertTrue(Escenario.esperar { BusUi.enLinea })
        val segundo = SegundoTelefono(senal).apply { conocerALaApp(); conectar() }
        // With a photo of its own in the vault, the app has something to send once a contact is
        // verified.
        Boveda.sellar(Escenario.app, "foto_mia", byteArrayOf(1, 2, 3))
        val a = Escenario.abrirPrincipal()

        anadir(a, "", Escenario.identidadDe(segundo))
        assertEquals("Escribe el nombre y la identidad", Escenario.ultimoToast())
        anadir(a, "Alguien", "X39ID1:estonoesunaidentidad")
        assertEquals("Identidad no válida", Escenario.ultimoToast())
        // Built from the app's own encryption and signing keys.
        anadir(a, "Yo mismo", org.x39.bolsillo.Mensajeria.identidadTexto(Escenario.claveCifradoDeLaApp(), X39App.identidad.sigPk))
        assertEquals("Esa identidad es la tuya", Escenario.ultimoToast())
        // None of the three refused attempts stored a contact.
        assertTrue(X39App.agenda.todos().map { it.nombre }.toString(), X39App.agenda.todos().isEmpty())

        anadir(a, "Segundo", Escenario.identidadDe(segundo))
        assertFalse(X39App.agenda.contacto(segundo.yo.bh).verificado)
        // Accepting the fingerprint dialog marks the contact verified.
        Escenario.botonDialogo(AlertDialog.BUTTON_POSITIVE)
        assertTrue(X39App.agenda.contacto(segundo.yo.bh).verificado)
        // Verification makes the app send its photo, as a "foto" payload.
        val foto = segundo.abiertos.poll(10, TimeUnit.SECONDS)!!.second
        assertEquals("foto", foto.getString("k"))

        // A third phone that is never connected. Only its identity text is used.
        val tercero = SegundoTelefono(senal)
        anadir(a, "Tercero", Escenario.identidadDe(tercero))
        Escenario.botonDialogo(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(X39App.agenda.contacto(tercero.yo.bh).verificado)
        // Declining sends nothing: the second phone receives nothing more within a second.
        assertNull(segundo.abiertos.poll(1, TimeUnit.SECONDS))
        senal.parar()
    }

}
