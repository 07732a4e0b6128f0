package x39.wallet

/**
 * PSBT preparada y pendiente de firma. Amounts in satoshis; caducaEnS is seconds left.
 */
public data class PsbtPendiente (
    var `id`: kotlin.String,
    var `hashPsbt`: kotlin.String,
    var `red`: Red,
    var `destino`: kotlin.String,
    var `importeSat`: kotlin.ULong,
    var `comisionSat`: kotlin.ULong,
    var `maxComisionSat`: kotlin.ULong,
    var `vbytes`: kotlin.ULong,
    var `satVb`: kotlin.Double,
    var `cambio`: kotlin.String,
    var `cambioSat`: kotlin.ULong,
    var `reemplazaA`: kotlin.String,
    var `caducaEnS`: kotlin.ULong, ) {
    companion object
}
