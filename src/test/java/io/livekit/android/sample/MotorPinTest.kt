/*
 * Runs the app engine against a signalling server that expects another PIN and checks that it
 * never comes online during the wait, while a phone with the matching PIN still connects.
 */
package io.livekit.android.sample

import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MotorPinTest {

    @Test
    fun conOtroPinNoEntraEnLinea() {
        val senal = Escenario.servidor(pin = "4711")
        Escenario.arrancar(senal, pin = "4712")
        assertFalse(Escenario.esperar(4) { BusUi.enLinea })
        // The same engine classes with the right PIN do register.
        SegundoTelefono(senal, pin = "4711").conectar()
        senal.parar()
    }
}
