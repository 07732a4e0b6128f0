package x39.wallet

/**
 * Estado de un envío.
 */
enum class EstadoEnvio {
    FIRMADA,
    DIFUNDIENDO,
    ENVIADA,
    FALLIDA,
    INCIERTA,
    CONFIRMADA,
    CANCELADA;

    /**
     * This empty companion lets extensions target EstadoEnvio.Companion.
     */
    companion object
}
