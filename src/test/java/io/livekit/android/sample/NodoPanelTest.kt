/*
 * Drives the wallet tab's own-node panel in Robolectric. A local node is started with the token
 * lectura-39 and a pool address. The device is marked as having a screen lock, the session is
 * locked, and the main screen opens on BILLETERA. Each test fills the URL and token fields,
 * presses Guardar and unlocks by answering the confirmation activity. It then polls the screen
 * texts for the block height, the address movements, an HTTP 401 or a connection error. The
 * 24-hour relock is checked by moving the shadow clock forward.
 */
package io.livekit.android.sample

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.widget.EditText
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.x39.nodo.NodoPropio
import org.x39.senal.ServidorSenal

/** The own-node panel of the BILLETERA tab, against the node stand-in. */
@RunWith(RobolectricTestRunner::class)
class NodoPanelTest {
    /**
     * Address handed to the node at start and paid in the first test; the panel lists its
     * movements.
     */
    private val direccionPool = "bc1qyl6xy0unz530usgca9hl9q3fyw3lrrgtg6za2j"
    private lateinit var senal: ServidorSenal
    private lateinit var nodo: NodoPropio
    private lateinit var a: X39CallActivity

    @Before
    fun panel() {
        senal = Escenario.servidor()
        Escenario.arrancar(senal)
        nodo = NodoPropio(0, "lectura-39", direccionPool, 0).apply { arrancar() }
        // The device's part: the phone has a screen lock.
        shadowOf(Escenario.app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsDeviceSecure(true)
        // Starts each test locked, so the third test can see the unlock prompt and no height
        // before desbloquear is called.
        IdentidadDispositivoMiNodo.bloquearSesion()
        a = Escenario.abrirPrincipal(Pestana.BILLETERA)
    }

    @After
    fun parar() { nodo.parar(); senal.parar() }

    private fun guardar(url: String, token: String) {
        // Destructuring takes the first two EditText fields in view order, URL first and token
        // second; a change in layout order would swap them.
        val (u, t) = Escenario.vistas(a.window.decorView).filterIsInstance<EditText>()
        u.setText(url)
        t.setText(token)
        Escenario.pulsar(a, "Guardar")
    }

    /** The person confirms with the phone's PIN. */
    private fun desbloquear() {
        Escenario.pulsar(a, "Desbloquear con el PIN o la huella")
        // The unlock button starts an activity for a result, and feeding RESULT_OK back for that
        // same intent is what lets the panel read the node.
        val pedido = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, null)
    }

    /**
     * Polls the visible texts with a wait of 15 until one contains texto and returns false if none
     * does, so callers pass the text dump as the assert message.
     */
    private fun muestra(texto: String) = Escenario.esperar(15) { Escenario.textos(a).any { it.contains(texto) } }

    @Test
    fun desbloqueadoLeeLaAlturaQueCreceYLosMovimientosDeLaDireccion() {
        guardar("http://127.0.0.1:${nodo.puerto()}", "lectura-39")
        desbloquear()
        // The trailing space keeps a height of, say, 10 from matching a shown 101.
        assertTrue(Escenario.textos(a).toString(), muestra("bloques ${nodo.altura()} "))
        // Mining and paying change the node, and Leer el nodo makes the panel read again before
        // the new height and the 50000 sat receive are checked.
        nodo.minar()
        nodo.pagar(direccionPool, 50_000)
        Escenario.pulsar(a, "Leer el nodo")
        assertTrue(Escenario.textos(a).toString(), muestra("bloques ${nodo.altura()} "))
        assertTrue(Escenario.textos(a).toString(), muestra("receive 50000 sats"))
    }

    @Test
    fun conOtroTokenElNodoRechazaYElPanelLoDice() {
        guardar("http://127.0.0.1:${nodo.puerto()}", "otro-token")
        desbloquear()
        assertTrue(Escenario.textos(a).toString(), muestra("Acceso denegado por el nodo (HTTP 401)"))
        // Once the node refuses the token, no height line may be shown.
        assertFalse(Escenario.textos(a).any { it.contains("bloques ") })
    }

    @Test
    fun bloqueadoPideElDesbloqueoYNoLeeNadaYALas24HorasVuelveAPedirlo() {
        guardar("http://127.0.0.1:${nodo.puerto()}", "lectura-39")
        assertTrue("Desbloquear con el PIN o la huella" in Escenario.textos(a))
        assertFalse(Escenario.textos(a).any { it.contains("bloques ") })
        desbloquear()
        assertTrue(muestra("bloques "))
        // Twenty-five hours passes the 24-hour limit, so the next read must ask for the unlock
        // again.
        ShadowSystemClock.advanceBy(Duration.ofHours(25))
        Escenario.pulsar(a, "Leer el nodo")
        assertTrue("Desbloquear con el PIN o la huella" in Escenario.textos(a))
        desbloquear()
        assertTrue(muestra("bloques "))
        // Cerrar locks the panel at once, without waiting for the time limit.
        Escenario.pulsar(a, "Cerrar")
        assertTrue("Desbloquear con el PIN o la huella" in Escenario.textos(a))
    }

    @Test
    fun unNodoQueNoContestaDejaElTextoDelError() {
        // Binds an ephemeral port and closes it right away, giving a local port where nothing
        // listens; the empty token never reaches a node.
        val cerrado = java.net.ServerSocket(0).use { it.localPort }
        guardar("http://127.0.0.1:$cerrado", "")
        desbloquear()
        assertTrue(Escenario.textos(a).toString(), muestra("Sin conexión con el nodo/pool configurado"))
    }

    @Test
    fun abrirLaBilleteraLlevaASuPantallaPrincipal() {
        Escenario.pulsar(a, "Abrir la billetera")
        // Only the started intent's target class is compared; the wallet activity itself is not
        // run.
        assertEquals(x39.wallet.android.BilleteraActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }
}
