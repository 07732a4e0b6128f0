package x39.wallet.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import x39.wallet.nuevaSemilla

/**
 * Runs on Dispatchers.IO, so a main-thread caller is not blocked.
 */
suspend fun semillaNueva(): SemillaNueva = withContext(Dispatchers.IO) {
    SemillaNueva(nuevaSemilla())
}
