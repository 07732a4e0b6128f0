/*
 * Sends from a funded wallet through EnviarActivity against the local node: the fee estimate, the
 * address and fee-cap checks at review, signing after a fingerprint touch, and the new balance
 * after a mined block. The node's fee rate is fixed at 4 sat/vB, so the estimate and the review
 * line are predictable. The fee read from the review screen is then used to check the home
 * screen's pending line and the balance of 70 000 minus that fee after mining.
 */
package x39.wallet.android

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import x39.wallet.android.EscenarioBilletera.avisa
import x39.wallet.android.EscenarioBilletera.campo
import x39.wallet.android.EscenarioBilletera.esperar
import x39.wallet.android.EscenarioBilletera.escribir
import x39.wallet.android.EscenarioBilletera.muestra
import x39.wallet.android.EscenarioBilletera.pulsar
import x39.wallet.android.EscenarioBilletera.siguiente
import x39.wallet.android.EscenarioBilletera.textos
import x39.wallet.android.EscenarioBilletera.volver
import x39.wallet.android.EscenarioEnvio.DESTINO

/** A send from the home screen: fee estimate, review, signing with a touch, broadcast, then the block. */
@RunWith(RobolectricTestRunner::class)
class EnviarTest {
    private val nodo = EscenarioBilletera.nodo()

    @After
    fun parar() = nodo.parar()

    @Test
    fun seEstimaSeRevisaSeFirmaYSeDifundeYTrasUnBloqueBajaElSaldo() {
        nodo.fijarComision(4.0)
        val hub = EscenarioEnvio.conFondos(nodo, 100_000)
        pulsar(hub.get(), "Enviar")
        val env = siguiente(hub, EnviarActivity::class.java)
        val a = env.get()
        // A testnet address, which review refuses as belonging to another network.
        escribir(a, "Dirección de destino", "tb1qw508d6qejxtdg4y5r3zarvary0c5xw7kxpjzsx")
        escribir(a, "Importe (sat)", "30000")
        pulsar(a, "Estimar comisión")
        assertTrue(esperar { campo(a, "Comisión (sat/vB)").text.toString() == "4" })
        pulsar(a, "Revisar")
        assertTrue(avisa("dirección inválida o de otra red"))
        escribir(a, "Dirección de destino", DESTINO)
        // A 100 sat cap is below this send's fee at 4 sat/vB, so review refuses it.
        escribir(a, "Comisión máxima (sat; por defecto, 10 000)", "100")
        pulsar(a, "Revisar")
        assertTrue(avisa("supera el máximo (100 sat)"))
        // An empty cap falls back to the default of 10 000 sat named in the hint.
        escribir(a, "Comisión máxima (sat; por defecto, 10 000)", "")
        pulsar(a, "Revisar")
        assertTrue(textos(a).toString(), muestra(a, "Revisa el envío"))
        // The fee in sat is read from the review text because it depends on the transaction's
        // size.
        val fee = EscenarioEnvio.comision(textos(a))
        assertTrue(textos(a).toString(), textos(a).containsAll(listOf("Destino: $DESTINO", "Importe: 30.000 sat")))
        assertTrue(textos(a).any { it.matches(Regex("Comisión: .* × 4 sat/vB; máximo 10.000 sat\\)")) })
        pulsar(a, "Firmar y enviar")
        EscenarioBilletera.tocar()
        assertTrue(textos(a).toString(), muestra(a, "Estado: enviada"))
        pulsar(a, "Volver")
        volver(env, hub)
        assertTrue(textos(hub.get()).toString(), muestra(hub.get(), "30.000 sat a ${DESTINO.take(14)}… · comisión ${Estilo.sat(fee.toULong())}"))
        nodo.minar()
        // 100 000 funded minus 30 000 sent leaves 70 000 minus the fee; a fee of 564 sat would
        // give "69.436 sat".
        EscenarioEnvio.sincronizar(hub.get(), Estilo.sat((70_000 - fee).toULong()))
        // Once the send is confirmed, no pending-send notice remains.
        assertEquals(listOf<String>(), textos(hub.get()).filter { it.startsWith("Hay un envío") })
    }
}
