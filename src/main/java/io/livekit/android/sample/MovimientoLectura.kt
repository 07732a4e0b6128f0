package io.livekit.android.sample

/**
 * Un movimiento del historial tal como se ve en la UI: solo satoshis,
 * categoría, confirmaciones, estado de madurez y un resumen del txid.
 */
data class MovimientoLectura(
    val categoria: String,
    val montoSats: Long,
    val confirmaciones: Int,
    val estadoMadurez: String,
    val txidCorto: String,
)
