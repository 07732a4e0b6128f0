package x39.wallet.android

import android.app.Activity
import java.net.ServerSocket
import org.robolectric.android.controller.ActivityController
import org.x39.nodo.NodoPropio
import x39.wallet.android.EscenarioBilletera.esperar
import x39.wallet.android.EscenarioBilletera.escribir
import x39.wallet.android.EscenarioBilletera.muestra
import x39.wallet.android.EscenarioBilletera.pulsar
import x39.wallet.android.EscenarioBilletera.siguiente
import x39.wallet.android.EscenarioBilletera.textos

/** The person's part in the send and history tests: a funded wallet, a send typed and signed. */
object EscenarioEnvio {
    /** Someone else's mainnet address (the stand-in's miner). */
    const val DESTINO = NodoPropio.DIRECCION_MINERO_DEFECTO

    /** The own node stand-in with its Electrum server on a fixed port, so it can be stopped and started again. */
    fun nodoReiniciable(): NodoPropio = NodoPropio(0, null, NodoPropio.DIRECCION_POOL_DEFECTO, NodoPropio.DIRECCION_MINERO_DEFECTO,
        0, NodoPropio.PREMINADOS_DEFECTO, emptySet(), "mainnet", ServerSocket(0).use { it.localPort }, -1).apply { arrancar() }

    /** A new wallet on [nodo], paid [sats] at its first address, mined and synced: the home screen. */
    fun conFondos(nodo: NodoPropio, sats: Long): ActivityController<BilleteraActivity> {
        EscenarioBilletera.preparar()
        EscenarioBilletera.usarNodo(nodo)
        val (hub, frase) = EscenarioBilletera.crearBilletera()
        nodo.pagar(EscenarioBilletera.direcciones(frase).single(), sats)
        nodo.minar()
        sincronizar(hub.get(), Estilo.sat(sats.toULong()))
        return hub
    }

    /** Taps «Sincronizar» until the home screen shows [saldo] as its balance, all of it confirmed. */
    fun sincronizar(hub: Activity, saldo: String) {
        pulsar(hub, "Sincronizar")
        check(esperar { textos(hub).containsAll(listOf(saldo, "Confirmado: $saldo · Pendiente: 0 sat")) }) { textos(hub).toString() }
    }

    /** From the home screen, [sats] to [DESTINO] at [satVb] typed, reviewed and signed with a touch: the send screen and the fee. */
    fun enviar(hub: ActivityController<BilleteraActivity>, sats: Long, satVb: String): Pair<ActivityController<EnviarActivity>, Long> {
        pulsar(hub.get(), "Enviar")
        val env = siguiente(hub, EnviarActivity::class.java)
        val a = env.get()
        escribir(a, "Dirección de destino", DESTINO)
        escribir(a, "Importe (sat)", "$sats")
        escribir(a, "Comisión (sat/vB)", satVb)
        pulsar(a, "Revisar")
        check(muestra(a, "Revisa el envío")) { textos(a).toString() }
        val fee = comision(textos(a))
        pulsar(a, "Firmar y enviar")
        EscenarioBilletera.tocar()
        check(muestra(a, "Transacción firmada"))
        return env to fee
    }

    /** The fee in sats a text shows as «Comisión: N sat». */
    fun comision(t: List<String>): Long =
        t.firstNotNullOf { Regex("Comisión: ([\\d.]+) sat").find(it) }.groupValues[1].replace(".", "").toLong()
}
