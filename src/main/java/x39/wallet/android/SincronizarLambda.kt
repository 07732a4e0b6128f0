/*
 * Runs escanear or sincronizar on the given Billetera b at the connection's URL, rethrowing
 * library and IllegalStateException errors as ErrorBilletera.
 */
package x39.wallet.android

import x39.wallet.Billetera

class SincronizarLambda(
    private val repository: WalletRepository,
    private val completo: Boolean,
    private val pendiente: Boolean,
    private val b: Billetera,
) : (ConexionMotor) -> Unit {
    override fun invoke(cm: ConexionMotor) {
        // Either flag selects escanear; only completo=false with pendiente=false calls
        // sincronizar.
        try { if (completo || pendiente) b.escanear(cm.url) else b.sincronizar(cm.url) }
        catch (e: x39.wallet.Exception) { throw ErrorBilletera(WalletRepository.mensaje(e), e) }
        catch (e: IllegalStateException) { throw ErrorBilletera(e.message ?: "error", e) }
    }
}
