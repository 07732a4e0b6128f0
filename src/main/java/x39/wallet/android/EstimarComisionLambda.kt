/*
 * Calls estimarComision with the configured red, the connection's URL, huella and proxy, the
 * bloques count and the wallet's current altura, returning its Double.
 */
package x39.wallet.android

import x39.wallet.Billetera
import x39.wallet.estimarComision

class EstimarComisionLambda(
    private val repository: WalletRepository,
    private val bloques: UInt,
    private val b: Billetera,
) : (ConexionMotor) -> Double {
    override fun invoke(cm: ConexionMotor): Double {
        // As in the other connection lambdas, both error kinds are rethrown as ErrorBilletera.
        try { return estimarComision(repository.ajustes.red, cm.url, bloques, cm.huella, b.altura(), cm.proxy) }
        catch (e: x39.wallet.Exception) { throw ErrorBilletera(WalletRepository.mensaje(e), e) }
        catch (e: IllegalStateException) { throw ErrorBilletera(e.message ?: "error", e) }
    }
}
