/*
 * Runs escanear on the open wallet's motor at the connection's URL, rethrowing library and
 * IllegalStateException errors as ErrorBilletera.
 */
package x39.wallet.android

class CrearLambda(private val repository: WalletRepository) : (ConexionMotor) -> Unit {
    override fun invoke(cm: ConexionMotor) {
        try { repository.abierta!!.motor.escanear(cm.url) }
        catch (e: x39.wallet.Exception) { throw ErrorBilletera(WalletRepository.mensaje(e), e) }
        catch (e: IllegalStateException) { throw ErrorBilletera(e.message ?: "error", e) }
    }
}
