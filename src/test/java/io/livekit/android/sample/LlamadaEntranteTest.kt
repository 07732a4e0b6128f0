/*
 * Tests incoming calls. The second phone calls the app, which posts a notification whose
 * full-screen intent opens X39EntranteActivity. "Rechazar" sends the caller "colgado" and closes
 * that screen. "Contestar" hands the call to the main screen, which joins the caller's room and
 * shows the same SAS words. sonar is run once per call, so the ring, BusUi.entrante, the
 * notification text and the screen text are checked afresh for each of the two calls.
 */
package io.livekit.android.sample

import android.app.NotificationManager
import android.content.Context
import android.widget.Button
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LlamadaEntranteTest {

    /** The second phone calls; the ring's full-screen intent opens the incoming-call screen. */
    private fun sonar(segundo: SegundoTelefono): X39EntranteActivity {
        segundo.nucleo.llamar(X39App.identidad.bh, false)
        assertTrue(Escenario.esperar { BusUi.entrante != null })
        assertEquals(segundo.yo.bh, BusUi.entrante!!.bhOtro)
        // The current notification texts are the assertion message, so a failure shows what was
        // actually posted.
        assertTrue(Escenario.notificaciones().toString(), "Llamada entrante · Segundo" in Escenario.notificaciones())
        val gestor = Escenario.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Exactly one posted notification may carry a full-screen intent; single throws if there
        // is none or more than one.
        val aviso = shadowOf(gestor).allNotifications.single { it.fullScreenIntent != null }
        // The saved intent is the one the notification would launch, so building the activity from
        // it reproduces opening the screen from the ring.
        val pantalla = Robolectric.buildActivity(X39EntranteActivity::class.java,
            shadowOf(aviso.fullScreenIntent).savedIntent).setup().get()
        // The check covers every view under the decor view, and on failure the message lists all
        // their texts.
        val textos = (pantalla.window.decorView as android.view.ViewGroup).todos()
        assertTrue(textos.map { (it as? TextView)?.text.toString() }.toString(),
            textos.any { (it as? TextView)?.text == "Te llama Segundo" })
        return pantalla
    }

    /**
     * Flattens a view tree depth-first, with each group listed before its children.
     */
    private fun android.view.View.todos(): List<android.view.View> =
        listOf(this) + ((this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).todos() } } ?: emptyList())

    /**
     * single fails if no button, or more than one, carries the text.
     */
    private fun pulsar(a: X39EntranteActivity, texto: String) =
        (a.window.decorView.todos().single { it is Button && it.text == texto }).performClick()

    @Test
    fun rechazarCuelgaYContestarLlevaALaMismaClave() {
        val senal = Escenario.servidor()
        Escenario.arrancar(senal)
        assertTrue(Escenario.esperar { BusUi.enLinea })
        val segundo = SegundoTelefono(senal)
        // Each side must know the other before a call: conocerALaApp on the second phone, and the
        // agenda entry with both of its keys here.
        segundo.conocerALaApp()
        X39App.agenda.guardar("Segundo", segundo.yo.sigPk, segundo.kemPk)
        segundo.conectar()
        Config.guardar(Escenario.app, Config.urlSenal(Escenario.app), "", "ws://127.0.0.1:7880")
        val principal = Escenario.abrirPrincipal()

        val primera = sonar(segundo)
        pulsar(primera, "Rechazar")
        assertEquals("colgado", segundo.eventos.poll(10, TimeUnit.SECONDS))
        assertTrue(primera.isFinishing)

        val segunda = sonar(segundo)
        pulsar(segunda, "Contestar")
        // "lista:" is the caller's event once the call is ready; only its prefix is checked.
        assertTrue(segundo.eventos.poll(10, TimeUnit.SECONDS)!!.startsWith("lista:"))
        // The call screen takes the call over: the room of the token, and the words to compare.
        assertTrue(Escenario.esperar { principal.sala != null })
        assertEquals(segundo.sala, principal.sala!!.name)
        assertEquals(Pestana.LLAMAR, principal.pestana)
        assertTrue("Comprobad que os salen las mismas palabras: ${segundo.sas}" in Escenario.textos(principal))
        // The incoming screen finishes itself once it has handed the call over.
        assertTrue(segunda.isFinishing)
        senal.parar()
    }
}
