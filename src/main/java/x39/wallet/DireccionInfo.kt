package x39.wallet

/**
 * Dirección de recepción y su índice de derivación.
 */
public data class DireccionInfo (
    var `indice`: kotlin.UInt,
    var `direccion`: kotlin.String, ) {
    companion object
}
