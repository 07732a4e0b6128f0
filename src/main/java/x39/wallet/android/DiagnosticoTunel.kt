package x39.wallet.android

/** Estado del túnel y su detalle. */
data class DiagnosticoTunel(
    val estado: EstadoTunel,
    val detalle: String,
)
