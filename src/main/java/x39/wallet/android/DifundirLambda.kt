/*
 * Calls difundir on repository.billetera() with the connection's URL and the stored txid, and
 * returns its EnvioInfo.
 */
package x39.wallet.android

import x39.wallet.EnvioInfo

class DifundirLambda(
    private val repository: WalletRepository,
    private val txid: String,
) : (ConexionMotor) -> EnvioInfo {
    override fun invoke(cm: ConexionMotor): EnvioInfo {
        // Library errors take their text from WalletRepository.mensaje; an IllegalStateException
        // without a message becomes "error".
        try { return repository.billetera().difundir(cm.url, txid) }
        catch (e: x39.wallet.Exception) { throw ErrorBilletera(WalletRepository.mensaje(e), e) }
        catch (e: IllegalStateException) { throw ErrorBilletera(e.message ?: "error", e) }
    }
}
