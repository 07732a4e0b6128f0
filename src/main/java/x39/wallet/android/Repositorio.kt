/*
 * Declares the operations the screens call on the wallet. Most are suspend functions, so callers
 * run them from a coroutine. The current view is exposed as a StateFlow that observers collect.
 * Sending is split into steps: `prepararEnvio` or `prepararCancelacion` returns a pending PSBT,
 * and `firmar`, `difundir` and `cancelar` take identifiers and return an `EnvioInfo`.
 */
package x39.wallet.android

import kotlinx.coroutines.flow.StateFlow
import x39.wallet.EnvioInfo
import x39.wallet.PsbtPendiente
import x39.wallet.Red

/** Repositorio de la billetera. */
interface Repositorio {
    /**
     * Observers read the latest value and receive later updates through this flow.
     */
    val vista: StateFlow<WalletRepository.Vista>
    val nodo: NodeBridge
    val almacen: AlmacenSemilla
    val ajustes: Ajustes

    suspend fun abrir()

    /**
     * Callers that omit the argument request a non-full sync.
     */
    suspend fun sincronizar(completo: Boolean = false)
    suspend fun nuevaDireccion(): String
    suspend fun huellaServidor(electrum: String, proxySocks5: String?): String

    suspend fun semillaNueva(): SemillaNueva
    /**
     * If no target is given, the estimate is for two blocks.
     */
    suspend fun estimarComision(bloques: UInt = 2u): Double

    /**
     * The amount and the fee cap are unsigned satoshi values, and the rate is a Double in sat/vB.
     */
    suspend fun prepararEnvio(destino: String, cantidadSat: ULong, satVb: Double, maxComisionSat: ULong): PsbtPendiente

    suspend fun firmar(id: String, mnemonico: Mnemonico): EnvioInfo

    suspend fun prepararCancelacion(txid: String, satVb: Double): PsbtPendiente

    /** Verifica una semilla candidata frente a la billetera abierta. */
    suspend fun coincideSemilla(mnemonico: Mnemonico): Boolean

    /**
     * This is not suspending, so it returns the current state at once without waiting on the
     * wallet.
     */
    fun estado(): WalletRepository.Estado

    fun escaneoPendiente(): Boolean

    suspend fun crear(mnemonico: Mnemonico, restaurar: Boolean): Boolean

    suspend fun difundir(txid: String): EnvioInfo

    suspend fun cancelar(txid: String): EnvioInfo

    /** Comprueba el nodo [c] sin guardarlo. */
    suspend fun probarNodo(c: ConfigNodo): EstadoNodo

    suspend fun usarNodo(c: ConfigNodo, modo: ModoNodo)

    fun cambiarRed(red: Red)
}
