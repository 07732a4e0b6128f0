package x39.wallet.android

/**
 * Datos del túnel hacia el nodo: su clave pública, el endpoint, las IPs permitidas y la
 * dirección del móvil.
 */
data class DatosTunel(
    val clavePublicaNodo: String,
    val endpoint: String,
    val ipsPermitidas: List<String>,
    val direccionMovil: String?,
)
