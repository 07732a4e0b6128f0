/*
 * Drives the node settings screen under Robolectric against a locally started own node, checking
 * what a probe reports and what a freshly opened settings screen shows afterwards. Each test
 * resets the phone through EscenarioBilletera.preparar, then starts a node that parar stops after
 * the test. The screen is reached only through visible texts, field hints and button labels, so a
 * changed label or hint in AjustesActivity breaks these tests before any logic does. What was
 * saved is checked by opening a second AjustesActivity, not by reading storage.
 */
package x39.wallet.android

import android.widget.RadioButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.x39.nodo.NodoPropio
import x39.wallet.android.EscenarioBilletera.abrir
import x39.wallet.android.EscenarioBilletera.ajustarNodo
import x39.wallet.android.EscenarioBilletera.avisa
import x39.wallet.android.EscenarioBilletera.campo
import x39.wallet.android.EscenarioBilletera.escribir
import x39.wallet.android.EscenarioBilletera.marcar
import x39.wallet.android.EscenarioBilletera.muestra
import x39.wallet.android.EscenarioBilletera.pulsar
import x39.wallet.android.EscenarioBilletera.textos

/** The node settings screen: the own Electrum server (the node stand-in) tested, used, and the typing slips it refuses. */
@RunWith(RobolectricTestRunner::class)
class AjustesNodoTest {
    /**
     * Hints of the address and pin fields; campo matches a field by its exact hint with single, so
     * these must equal the screen's hints character for character.
     */
    private val servidor = "Servidor (ssl://host:puerto)"
    private val huella = "Huella SPKI (64 hex; vacía = leerla del servidor)"
    /**
     * Created in preparar after the phone reset, so each test has its own node, stopped in parar.
     */
    private lateinit var nodo: NodoPropio

    @Before fun preparar() { EscenarioBilletera.preparar(); nodo = EscenarioBilletera.nodo() }

    @After fun parar() = nodo.parar()

    /**
     * single fails the test if the "Tu propio nodo" option is missing or appears twice; vistas
     * walks hidden views too, so visibility is not checked here.
     */
    private fun propioElegido(a: android.app.Activity) =
        EscenarioBilletera.vistas(a.window.decorView).filterIsInstance<RadioButton>().single { it.text == "Tu propio nodo" }.isChecked

    @Test
    fun probarPorTcpYPorSslConSuHuellaYUsarloQuedaGuardado() {
        val a = abrir(AjustesActivity::class.java).get()
        ajustarNodo(a, EscenarioBilletera.url(nodo), boton = "Probar")
        assertTrue(textos(a).toString(), muestra(a, "✓ Funciona"))
        // single also requires exactly one status line, so a stale status from an earlier probe
        // left on screen would fail here.
        val estado = textos(a).single { it.startsWith("✓ Funciona") }
        assertTrue(estado, estado.contains("red mainnet · bloque ${nodo.altura()} ·") && estado.endsWith("⚠ TCP sin cifrar."))

        ajustarNodo(a, EscenarioBilletera.urlTls(nodo), nodo.huellaTls(), "Probar")
        assertTrue(textos(a).toString(), muestra(a, "Huella del certificado comprobada."))
        // A pin that is not the server's: the screen says so.
        ajustarNodo(a, EscenarioBilletera.urlTls(nodo), "ab".repeat(32), "Probar")
        assertTrue(textos(a).toString(), muestra(a, "✗ La huella del certificado no es la esperada"))
        // With the box and no pin the screen reads it from the server and fills the field.
        ajustarNodo(a, EscenarioBilletera.urlTls(nodo), "", "Usar este nodo")
        assertTrue(avisa("Huella leída: ${nodo.huellaTls().take(8)}…"))
        assertTrue(textos(a).toString(), muestra(a, "Huella del certificado comprobada."))
        // "Usar este nodo" probes as well, so after saving the status line carries the node's
        // current height.
        assertTrue(textos(a).single { it.startsWith("✓ Funciona") }.contains("bloque ${nodo.altura()} ·"))

        // A second screen instance shows what was saved: the ssl address, the pin read from the
        // server and a verified status.
        val otra = abrir(AjustesActivity::class.java).get()
        assertTrue(propioElegido(otra))
        assertEquals(EscenarioBilletera.urlTls(nodo), campo(otra, servidor).text.toString())
        assertEquals(nodo.huellaTls(), campo(otra, huella).text.toString())
        assertTrue(textos(otra).toString(), muestra(otra, "Huella del certificado comprobada."))
    }

    @Test
    fun direccionMalFormadaOnionSinProxyYHuellaConTcpNoSeUsan() {
        val a = abrir(AjustesActivity::class.java).get()
        // An address with no port is refused before any connection, and the toast gives the
        // accepted port range of 1 to 65535.
        ajustarNodo(a, "tcp://127.0.0.1", boton = "Probar")
        assertTrue(avisa("el servidor debe ser host:puerto (puerto entre 1 y 65535)"))
        // ajustarNodo defaults to "Usar este nodo", so the scheme rule is checked on saving as
        // well as on probing.
        ajustarNodo(a, "http://127.0.0.1:${nodo.puertoElectrum()}")
        assertTrue(avisa("el servidor debe empezar por ssl:// o tcp://"))
        // A .onion host with no proxy set gives both an inline warning and a toast, and the
        // address is not taken.
        ajustarNodo(a, "ssl://abcdefghijklmnopqrstuvwxyz234567abcdefghijklmnopqrstuv.onion:50002")
        assertTrue(textos(a).contains("⚠ Un servidor .onion solo se alcanza por un proxy SOCKS5 (Orbot): activa el proxy."))
        assertTrue(avisa("un servidor .onion solo se alcanza por un proxy SOCKS5 (Orbot): activa el proxy"))
        // Nothing of that was saved.
        val tras = abrir(AjustesActivity::class.java).get()
        // With the own-node option unselected and the address field empty, none of the three
        // attempts reached storage.
        assertFalse(propioElegido(tras))
        assertEquals("", campo(tras, servidor).text.toString())

        // A pin typed for ssl:// and then the address changed to tcp://: the pin's box and field go
        // away and the pin is not used (tcp:// has no certificate).
        ajustarNodo(a, EscenarioBilletera.urlTls(nodo), nodo.huellaTls(), "Probar")
        assertTrue(textos(a).toString(), muestra(a, "Huella del certificado comprobada."))
        // Only the address text changes here; the pin box's checked state is left as it was when
        // it goes out of view.
        escribir(a, servidor, EscenarioBilletera.url(nodo))
        assertFalse(textos(a).contains("Certificado propio (fijar su huella)"))
        assertTrue(textos(a).contains("⚠ TCP sin cifrar: quien esté en la red puede ver qué direcciones consultas."))
        pulsar(a, "Usar este nodo")
        assertTrue(textos(a).toString(), muestra(a, "⚠ TCP sin cifrar."))
        val otra = abrir(AjustesActivity::class.java).get()
        assertEquals(EscenarioBilletera.url(nodo), campo(otra, servidor).text.toString())
        assertEquals("", campo(otra, huella).text.toString())
    }
}
