/*
 * Calls firmarYExtraer on repository.billetera() with the stored id and the given buffer; its
 * exceptions propagate unchanged.
 */
package x39.wallet.android

import java.nio.ByteBuffer

import x39.wallet.EnvioInfo

class FirmarLambda(
    private val repository: WalletRepository,
    private val id: String,
) : (ByteBuffer) -> EnvioInfo {
    override fun invoke(buffer: ByteBuffer): EnvioInfo =
        repository.billetera().firmarYExtraer(id, buffer)
}
