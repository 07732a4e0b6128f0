package io.livekit.android.sample

import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IdiomaTest {

    private fun elegir(a: X39CallActivity, nombre: String) {
        Escenario.vistas(a.window.decorView).first { it is android.widget.LinearLayout &&
            Escenario.vistas(it).any { v -> (v as? android.widget.TextView)?.text == "Idioma" } && it.hasOnClickListeners() }.performClick()
        val lista: ListView = Escenario.ultimoDialogo().listView
        lista.performItemClick(null, (0 until lista.count).first { lista.getItemAtPosition(it) == nombre }, 0)
    }

    @Test
    fun elegirUnIdiomaLoAplicaYReiniciaElServicioYSistemaVuelveAlDelTelefono() {
        val senal = Escenario.servidor()
        Escenario.arrancar(senal)
        val a = Escenario.abrirPrincipal(Pestana.AJUSTES)
        val app = RuntimeEnvironment.getApplication()
        while (shadowOf(app).nextStartedService != null) Unit

        elegir(a, "English")
        assertEquals("en", Idioma.actual())
        assertEquals(ServicioX39::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        elegir(Escenario.abrirPrincipal(Pestana.AJUSTES), "Idioma del sistema")
        assertEquals("", Idioma.actual())
        senal.parar()
    }
}
