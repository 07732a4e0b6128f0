package x39.wallet

/**
 * Movimiento del historial.
 */
public data class Movimiento (
    /**
     * TXID.
     */
    var `txid`: kotlin.String, 
    /**
     * Satoshis recibidos.
     */
    var `recibidoSat`: kotlin.ULong, 
    /**
     * Satoshis enviados.
     */
    var `enviadoSat`: kotlin.ULong, 
    /**
     * Comisión pagada por la TX, si se conoce.
     */
    var `comisionSat`: kotlin.ULong?, 
    /**
     * Altura de bloque, si la hay.
     */
    var `altura`: kotlin.UInt?, ) {
    /**
     * The companion is empty so that extension functions can be attached to it. A null comisionSat
     * or altura means that value is absent.
     */
    companion object
}
