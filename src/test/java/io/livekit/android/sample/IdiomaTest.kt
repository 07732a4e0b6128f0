/*
 * Tests the language setting. Choosing English stores "en", starts the app's service again and
 * relabels the tab bar. Choosing the system language stores an empty code, and the tabs show their
 * Spanish labels again. Each check of the labels builds a fresh main screen.
 */
package io.livekit.android.sample

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IdiomaTest {

    /** The texts of the tab bar, the last row of a freshly built main screen. */
    private fun pestanas(): List<String> {
        // Takes the root layout inside android.R.id.content and treats its last child as the tab
        // bar, so changing the order of that layout breaks this helper.
        val raiz = Escenario.abrirPrincipal().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup
        return Escenario.vistas(raiz.getChildAt(raiz.childCount - 1)).filterIsInstance<Button>().map { it.text.toString() }
    }

    @Test
    fun elegirUnIdiomaLoAplicaYReiniciaElServicioYSistemaVuelveAlDelTelefono() {
        val senal = Escenario.servidor()
        Escenario.arrancar(senal)
        val a = Escenario.abrirPrincipal(Pestana.AJUSTES)
        val app = RuntimeEnvironment.getApplication()
        // Drains the services started so far, so the next one read is the one the language change
        // started.
        while (shadowOf(app).nextStartedService != null) Unit

        Escenario.elegirIdioma(a, "Idioma", "English")
        assertEquals("en", Idioma.actual())
        assertEquals(ServicioX39::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        Escenario.aplicarIdioma()
        assertEquals(listOf("Contacts", "Call", "Messages", "Wallet", "Settings"), pestanas())

        // A fresh settings screen is opened, and it is now addressed by its English labels
        // "Language" and "System language".
        Escenario.elegirIdioma(Escenario.abrirPrincipal(Pestana.AJUSTES), "Language", "System language")
        assertEquals("", Idioma.actual())
        Escenario.aplicarIdioma()
        assertEquals(listOf("Contactos", "Llamar", "Mensajes", "Billetera", "Ajustes"), pestanas())
        senal.parar()
    }
}
