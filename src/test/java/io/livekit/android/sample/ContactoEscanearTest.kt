/*
 * Checks how scanner results reach the screen that asked for them. A text result fills the
 * identity field as it is. A raw key fills it in Base64. An error opens the "QR mezclados" dialog.
 * An encryption key can be added pasted or scanned, and a key from another identity is rejected. A
 * camera denied once is not asked for again when the scanner resumes. The helper escaneo takes the
 * pending request, checks that it targets EscanerQr and answers it with the given intent.
 */
package io.livekit.android.sample

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Base64
import android.widget.EditText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.x39.bolsillo.Mensajeria

@RunWith(RobolectricTestRunner::class)
class ContactoEscanearTest {

    /** The scanner's part: what EscanerQr hands back to the flow that launched it. */
    private fun escaneo(a: X39CallActivity, resultado: Intent) {
        val pedido = shadowOf(a).nextStartedActivityForResult
        assertEquals(EscanerQr::class.java.name, pedido.intent.component!!.className)
        // The same intent the screen started is answered, so its request code matches.
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, resultado)
    }

    @Test
    fun elResultadoDelEscanerLlegaAlFlujoQueLoAbrio() {
        val senal = Escenario.servidor()
        Escenario.arrancar(senal)
        val segundo = SegundoTelefono(senal)
        val a = Escenario.abrirPrincipal()
        // The identity field is the second EditText on the contacts tab.
        fun campoIdentidad() = Escenario.vistas(a.window.decorView).filterIsInstance<EditText>()[1]

        Escenario.pulsar(a, "Escanear QR")
        escaneo(a, Intent().putExtra(EscanerQr.RESULTADO_TEXTO, Escenario.identidadDe(segundo)))
        assertEquals(Escenario.identidadDe(segundo), campoIdentidad().text.toString())

        Escenario.pulsar(a, "Escanear QR")
        escaneo(a, Intent().putExtra(EscanerQr.RESULTADO_PK, segundo.yo.sigPk))
        // A raw key fills the field with its Base64 text, without line breaks.
        assertArrayEquals(segundo.yo.sigPk, Base64.decode(campoIdentidad().text.toString(), Base64.NO_WRAP))

        Escenario.pulsar(a, "Escanear QR")
        // An error result opens a dialog instead of filling the field.
        escaneo(a, Intent().putExtra(EscanerQr.RESULTADO_ERROR, "mezcla"))
        assertEquals("QR mezclados", shadowOf(Escenario.ultimoDialogo()).title)
        senal.parar()
    }

    @Test
    fun laClaveDeCifradoSeAnadePegadaOEscaneadaYLaDeOtroSeRechaza() {
        val senal = Escenario.servidor()
        Escenario.arrancar(senal)
        val segundo = SegundoTelefono(senal)
        val otro = SegundoTelefono(senal)
        // Only the signing key is saved, so the contact has no encryption key yet.
        X39App.agenda.guardar("Segundo", segundo.yo.sigPk)
        val a = Escenario.abrirPrincipal()

        // Pasted: first another identity's text, then the right key.
        Escenario.pulsar(a, "Añadir clave de cifrado")
        val campo = Escenario.vistas(Escenario.ultimoDialogo().window!!.decorView).filterIsInstance<EditText>().single()
        // A full identity text from a different phone: its signing key does not match this
        // contact's.
        campo.setText(Escenario.identidadDe(otro))
        Escenario.botonDialogo(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Esa clave es de otra identidad, no de este contacto", Escenario.ultimoToast())
        // The rejected key is not stored.
        assertNull(X39App.agenda.claveCifrado(segundo.yo.bh))

        Escenario.pulsar(a, "Añadir clave de cifrado")
        Escenario.vistas(Escenario.ultimoDialogo().window!!.decorView).filterIsInstance<EditText>().single()
            .setText(Mensajeria.claveCifradoTexto(segundo.kemPk))
        Escenario.botonDialogo(AlertDialog.BUTTON_POSITIVE)
        assertArrayEquals(segundo.kemPk, X39App.agenda.claveCifrado(segundo.yo.bh))
        // A newly added key leads to the fingerprint comparison dialog.
        assertEquals("Comparad vuestras huellas", shadowOf(Escenario.ultimoDialogo()).title)

        // Scanned, for a contact saved with its signing key alone.
        Escenario.ultimoDialogo().dismiss()
        X39App.agenda.borrar(segundo.yo.bh)
        X39App.agenda.guardar("Segundo", segundo.yo.sigPk)
        // Repaints the screen so the contact row reflects the re-saved contact.
        a.pintar(a.marco())
        Escenario.pulsar(a, "Añadir clave de cifrado")
        // The neutral button of the add-key dialog opens the scanner.
        Escenario.botonDialogo(AlertDialog.BUTTON_NEUTRAL)
        escaneo(a, Intent().putExtra(EscanerQr.RESULTADO_TEXTO, Mensajeria.claveCifradoTexto(segundo.kemPk)))
        assertArrayEquals(segundo.kemPk, X39App.agenda.claveCifrado(segundo.yo.bh))
        // A scanned key is stored, but the contact is still shown as unverified.
        assertTrue(Escenario.textos(a).contains("sin verificar"))
        senal.parar()
    }

    @Test
    fun unaCamaraDenegadaNoSeVuelveAPedirAlVolverElEscaner() {
        // Setting up the scanner asks for the camera at once.
        val escaner = Robolectric.buildActivity(EscanerQr::class.java).setup()
        val pedido = shadowOf(escaner.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), pedido.requestedPermissions.toList())

        // The person denies it; the prompt going away pauses and resumes the scanner.
        escaner.get().onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        // The scanner is paused and then resumed, as happens when the prompt goes away.
        escaner.pause().resume()
        // The same request object shows that no new request was made on resume.
        assertSame(pedido, shadowOf(escaner.get()).lastRequestedPermission)
        assertTrue(Escenario.textos(escaner.get()).contains("No se puede usar la cámara"))
    }
}
