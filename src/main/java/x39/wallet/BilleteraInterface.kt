/*
 * Declares the wallet's operations in one interface: reading height, balance, movements and sends,
 * syncing or scanning against a server named by a string, and preparing, signing, cancelling and
 * broadcasting PSBTs. Amounts travel as unsigned integers and fee rates as Double.
 */
package x39.wallet

import java.nio.ByteBuffer

/**
 * Billetera's methods; see Billetera for which throw Exception.
 */
public interface BilleteraInterface {
    fun `altura`(): kotlin.UInt
    fun `cancelar`(`txid`: kotlin.String): EnvioInfo
    fun `coincideSemilla`(`mnemonico`: ByteBuffer): kotlin.Boolean
    fun `difundir`(`servidor`: kotlin.String, `txid`: kotlin.String): EnvioInfo
    fun `envioEnCurso`(): EnvioInfo?
    fun `envios`(): List<EnvioInfo>
    fun `escanear`(`servidor`: kotlin.String)
    fun `estadoEnvio`(`txid`: kotlin.String): EnvioInfo?
    fun `fijarEsperaS`(`segundos`: kotlin.ULong)
    fun `fijarHuellaServidor`(`huellaSpki`: kotlin.String?)
    fun `fijarProxySocks5`(`proxy`: kotlin.String?)
    /**
     * The seed phrase comes in as bytes in a ByteBuffer, as in coincideSemilla, never as a String.
     */
    fun `firmarYExtraer`(`id`: kotlin.String, `mnemonico`: ByteBuffer): EnvioInfo
    fun `movimientos`(): List<Movimiento>
    fun `nuevaDireccion`(): DireccionInfo
    fun `prepararCancelacion`(`txid`: kotlin.String, `satVb`: kotlin.Double): PsbtPendiente
    fun `prepararPsbt`(`destino`: kotlin.String, `cantidadSat`: kotlin.ULong, `satVb`: kotlin.Double, `maxComisionSat`: kotlin.ULong): PsbtPendiente
    fun `psbtPendiente`(): PsbtPendiente?
    fun `saldo`(): Saldo
    fun `sincronizar`(`servidor`: kotlin.String)

    companion object
}
