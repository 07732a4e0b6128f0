package x39.wallet.android

/**
 * Listening continues until the returned canceller is invoked.
 */
interface SenalRed {
    /** Devuelve el cancelador de la escucha. */
    fun escuchar(alCambiar: () -> Unit): () -> Unit
}
