package x39.wallet

/**
 * Registro de un envío de esta cuenta y su estado. Las banderas de acción indican qué
 * operaciones admite el estado actual.
 */
data class EnvioInfo(
    var id: String,
    /** Identificador de la transacción. */
    var txid: String,
    /** Red de la cuenta. */
    var red: Red,
    /** Dirección de destino. */
    var destino: String,
    /** Importe al destino, en satoshis. */
    var importeSat: ULong,
    /** Comisión, en satoshis. */
    var comisionSat: ULong,
    /** Tamaño en bytes virtuales. */
    var vbytes: ULong,
    /** Tasa en satoshis por vbyte. */
    var satVb: Double,
    /** Dirección del cambio. */
    var cambio: String,
    /** Importe del cambio, en satoshis. */
    var cambioSat: ULong,
    /** Transacción que esta sustituye. */
    var reemplazaA: String,
    var estado: EstadoEnvio,
    var motivo: String,
    var intentosDifusion: UInt,
    /** Instante de firma. */
    var firmadaEn: ULong,
    /** Instante del último cambio del registro. */
    var actualizadaEn: ULong,
    var puedeReintentar: Boolean,
    var puedeCancelar: Boolean,
    var puedeReemplazar: Boolean
) {
    /**
     * Kotlin allows extension members on EnvioInfo.Companion only because this empty companion
     * exists, so removing it breaks any extension declared there.
     */
    companion object
}
