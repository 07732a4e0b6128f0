package x39.wallet.android

/**
 * Listening continues until the returned canceller is invoked.
 */
fun interface SenalRed {
    /** Devuelve el cancelador de la escucha. */
    fun escuchar(alCambiar: () -> Unit): () -> Unit
}
