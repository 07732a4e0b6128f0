package x39.wallet.android

/**
 * Los datos con los que se conecta el motor: URL del servidor, huella opcional,
 * [generacion] de la conexión y [proxy] opcional.
 */
data class ConexionMotor(
    val url: String,
    val huella: String?,
    val generacion: Int,
    val proxy: String? = null,
)
