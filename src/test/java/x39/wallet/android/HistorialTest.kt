/*
 * Runs one wallet through its send history while its own node is stopped and started again. A
 * 20.000 sat send signed with the node down is cancelled, and a 30.000 sat one signed the same way
 * is retried once the node runs, then replaced at 6 sat/vB. Each helper leaves a screen and hands
 * control back to the hub controller, so historial and cerrar alternate. The final sync checks
 * that only the replacement's fee left the balance.
 */
package x39.wallet.android

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import x39.wallet.android.EscenarioBilletera.avisa
import x39.wallet.android.EscenarioBilletera.dialogo
import x39.wallet.android.EscenarioBilletera.muestra
import x39.wallet.android.EscenarioBilletera.pulsar
import x39.wallet.android.EscenarioBilletera.siguiente
import x39.wallet.android.EscenarioBilletera.textos
import x39.wallet.android.EscenarioBilletera.vistas
import x39.wallet.android.EscenarioBilletera.volver
import x39.wallet.android.EscenarioEnvio.DESTINO

/** The send history: a send the node never got, cancelled; another retried once the node is back; then replaced by fee. */
@RunWith(RobolectricTestRunner::class)
class HistorialTest {
    /**
     * Its Electrum port is fixed, so the test can stop and restart it, and parar runs after the
     * test in whatever state it left the node.
     */
    private val nodo = EscenarioEnvio.nodoReiniciable()

    @After
    fun parar() = nodo.parar()

    private fun historial(hub: ActivityController<BilleteraActivity>): ActivityController<HistorialActivity> {
        pulsar(hub.get(), "Historial de envíos")
        return siguiente(hub, HistorialActivity::class.java)
    }

    /** Signed and sent while the node is stopped: the broadcast fails and the send stays signed. */
    private fun sinDifundir(hub: ActivityController<BilleteraActivity>, sats: Long): Long {
        val (env, fee) = EscenarioEnvio.enviar(hub, sats, "2")
        assertTrue(textos(env.get()).toString(), muestra(env.get(), "No se pudo difundir"))
        pulsar(env.get(), "Volver")
        volver(env, hub)
        return fee
    }

    private fun cerrar(his: ActivityController<HistorialActivity>, hub: ActivityController<BilleteraActivity>) {
        EscenarioBilletera.atras(his.get())
        volver(his, hub)
    }

    private fun enDialogo() = vistas(dialogo()!!.window!!.decorView).mapNotNull { (it as? TextView)?.text?.toString() }

    @Test
    fun reintentarCancelarYReemplazarPorComision() {
        val hub = EscenarioEnvio.conFondos(nodo, 100_000)
        // The node goes down right after funding, so the next signed send cannot be broadcast.
        nodo.parar()
        val fee1 = sinDifundir(hub, 20_000)
        assertTrue(textos(hub.get()).toString(), muestra(hub.get(), "Hay un envío sin resolver"))
        var his = historial(hub)
        assertTrue(muestra(his.get(), "FIRMADA"))
        // The line shows the amount with a dot thousands separator and only the first 18
        // characters of the destination, then an ellipsis.
        assertTrue(textos(his.get()).contains("20.000 sat a ${DESTINO.take(18)}… · comisión ${Estilo.sat(fee1.toULong())}"))
        pulsar(his.get(), "Cancelar (libera los fondos)")
        assertTrue(textos(his.get()).toString(), muestra(his.get(), "CANCELADA"))
        cerrar(his, hub)

        // This send is also signed with the node down, so it stays signed, and starting the node
        // afterwards gives the retry something to reach.
        sinDifundir(hub, 30_000)
        nodo.arrancar()
        his = historial(hub)
        pulsar(his.get(), "Reintentar la difusión")
        assertTrue(textos(his.get()).toString(), muestra(his.get(), "ENVIADA"))
        assertTrue(textos(his.get()).any { it.endsWith("intentos de difusión: 1") })

        pulsar(his.get(), "Cancelar con reemplazo")
        // The dialog must hold exactly one field for the new rate: 6 sat/vB, against the 2 the
        // send was signed at.
        vistas(dialogo()!!.window!!.decorView).filterIsInstance<EditText>().single().setText("6")
        dialogo()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(EscenarioBilletera.esperar { enDialogo().any { it.startsWith("Reemplaza a") } })
        // The review's fee with its dots removed: «Comisión: 1.234 sat» gives 1234.
        val fee = EscenarioEnvio.comision(enDialogo().flatMap { it.lines() })
        dialogo()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        EscenarioBilletera.tocar()
        assertTrue(avisa("Reemplazo: enviada"))
        assertTrue(textos(his.get()).toString(), muestra(his.get(), "Reemplaza a "))
        cerrar(his, hub)

        nodo.minar()
        // The expected balance is 100.000 less only the replacement's fee, so a fee of 700 gives
        // 99.300; neither the 20.000 nor the 30.000 is subtracted.
        EscenarioEnvio.sincronizar(hub.get(), Estilo.sat((100_000 - fee).toULong()))
        his = historial(hub)
        val t = textos(his.get())
        assertTrue(t.toString(), t.containsAll(listOf("CONFIRMADA", "CANCELADA", "+100.000 sat", "-" + Estilo.sat(fee.toULong()))))
        // Exactly two CANCELADA entries are expected: the send cancelled before broadcast and the
        // one the replacement displaced.
        assertTrue(t.toString(), t.count { it == "CANCELADA" } == 2)
    }
}
