/*
 * Turns on the WireGuard tunnel switch in AJUSTES against a signalling server holding a WireGuard
 * public key. First the VPN consent is refused and the screen must report the missing permission.
 * After switching off, consent is granted and a listener records each state: key registration, PSK
 * request, bringing the tunnel up, then a failure. The address, server key and endpoint obtained
 * along the way are checked before the tunnel and server are stopped.
 */
package io.livekit.android.sample

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Switch
import com.wireguard.crypto.KeyPair
import java.io.File
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TunelTest {

    /**
     * single() fails the test if no switch, or more than one, carries this label.
     */
    private fun interruptor(a: X39CallActivity) =
        Escenario.vistas(a.window.decorView).filterIsInstance<Switch>().single { it.text == "Túnel X39 (WireGuard)" }

    @Test
    fun sinPermisoLoDiceYConElAltaYLaPskLleganHastaElAparato() {
        val claveServidor = KeyPair().publicKey.toBase64()
        val senal = Escenario.servidor(claveWg = claveServidor)
        Escenario.arrancar(senal)
        assertTrue(Escenario.esperar { BusUi.enLinea })
        val a = Escenario.abrirPrincipal(Pestana.AJUSTES)

        // A non-null prepare result means VPN consent is still needed, so the switch must start
        // this intent for a result.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENTIR"))
        interruptor(a).performClick()
        val consentimiento = shadowOf(a).nextStartedActivityForResult
        assertEquals("android.net.vpn.CONSENTIR", consentimiento.intent.action)
        shadowOf(a).receiveResult(consentimiento.intent, Activity.RESULT_CANCELED, null)
        assertTrue(Escenario.esperar { "Falta el permiso de VPN" in Escenario.textos(a) })

        // This second click switches off; either off text is accepted.
        interruptor(a).performClick()
        assertTrue(Escenario.esperar { "Túnel apagado" in Escenario.textos(a) || "Apagado: la señalización va por la red normal" in Escenario.textos(a) })
        // A null prepare result means consent is already given, so the switch goes on to bring the
        // tunnel up.
        ShadowVpnService.setPrepareResult(null)
        // Synchronized because the listener may run off the test thread while the test reads the
        // list.
        val estados = Collections.synchronizedList(mutableListOf<String>())
        val pantalla = TunelX39.oyente
        // Chains the screen's own listener so the screen keeps refreshing while the states are
        // recorded.
        TunelX39.oyente = TunelX39.Oyente { estados += TunelX39.estado(a); pantalla?.tunelCambio() }
        interruptor(a).performClick()
        assertTrue("$estados", Escenario.esperar(20) { estados.lastOrNull()?.startsWith("Fallo") == true })
        assertEquals(listOf("Dando de alta la clave en el servidor…", "Pidiendo la clave precompartida (PSK)…",
            "Levantando el túnel…"), estados.take(3))
        // Bringing the interface up is the WireGuard device's part: the state shows what GoBackend said.
        assertTrue(estados.last(), estados.last().startsWith("Fallo del túnel: "))
        assertEquals(TunelX39.Fase.FALLO, TunelX39.fase)
        assertEquals(claveServidor, TunelX39.servidorWg())
        assertEquals("127.0.0.1:51820", TunelX39.endpoint())
        // Only the form 10.39.0.N/32 is checked, not a specific host number.
        assertTrue(TunelX39.direccion(), TunelX39.direccion().matches(Regex("""10\.39\.0\.\d+/32""")))
        TunelX39.apagar()
        senal.parar()
    }
}
