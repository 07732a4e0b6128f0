/*
 * Chooses 24 hours as the default delete-after-read time on the settings tab. Checks that a
 * message sent afterwards carries that timer, and that its expiry is counted from the moment it is
 * read.
 */
package io.livekit.android.sample

import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BorradoDefectoTest {

    @Test
    fun unaConversacionNuevaBorraLoLeidoTrasElTiempoElegido() {
        val (senal, segundo) = Escenario.conSegundo()
        val a = Escenario.abrirPrincipal(Pestana.AJUSTES)
        // The row is the clickable view whose subtree contains the label, not the label itself.
        Escenario.vistas(a.window.decorView).first { it.hasOnClickListeners() &&
            Escenario.vistas(it).any { v -> (v as? android.widget.TextView)?.text == "Borrar tras leer, por defecto" } }.performClick()
        val lista = Escenario.ultimoDialogo().listView
        val opcion = a.getString(Mensajes.Borrado.H24.opcion)
        // The position is found by comparing each item with the option's localised text, so the
        // order of the options does not matter.
        lista.performItemClick(null, (0 until lista.count).first { lista.getItemAtPosition(it) == opcion }, 0)
        assertEquals(Mensajes.Borrado.H24, Mensajes.borradoPorDefecto())

        val m = Mensajes.enviar(segundo.yo.bh, "Caduca en un día")
        // The first payload the second phone opens carries the timer in seconds in "b": 24 h ×
        // 3600 = 86 400.
        assertEquals(86_400L, segundo.abiertos.poll(10, TimeUnit.SECONDS)!!.second.getLong("b"))
        segundo.mandarAviso("leido", m.id)
        assertTrue(Escenario.esperar { Mensajes.conversacion(segundo.yo.bh).single().leidoEn > 0 })
        val leido = Mensajes.conversacion(segundo.yo.bh).single()
        // Example: read at 1000 gives an expiry of 87 400.
        assertEquals(leido.leidoEn + 86_400L, leido.venceEn())
        senal.parar()
    }
}
