package x39.wallet

/**
 * Saldo de la billetera, en satoshis.
 */
public data class Saldo (
    var `confirmado`: kotlin.ULong,
    var `pendiente`: kotlin.ULong,
    var `inmaduro`: kotlin.ULong,
    var `total`: kotlin.ULong, ) {
    companion object
}
