/*
 * Asks the open wallet's motor whether the buffer matches its seed; a null abierta throws.
 */
package x39.wallet.android

import java.nio.ByteBuffer

class CoincideSemillaLambda(private val repository: WalletRepository) : (ByteBuffer) -> Boolean {
    override fun invoke(buffer: ByteBuffer): Boolean =
        repository.abierta!!.motor.coincideSemilla(buffer)
}
