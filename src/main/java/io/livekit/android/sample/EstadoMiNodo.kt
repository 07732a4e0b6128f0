/*
 * Holds one immutable snapshot of a node's reported state: connection and timing details, chain
 * sync and peer counts, service status strings, pool counters and hashrate strings, share and
 * reward figures, wallet balances and a list of MovimientoLectura entries. It has no behaviour of
 * its own, so code that builds or reads it works only through the constructor properties.
 */
package io.livekit.android.sample

/**
 * As a data class it gets generated equals, hashCode, copy and toString over every constructor
 * property. The nullable ibd, sincronizado and tempPiCelsius may be absent. The trailing minero
 * fields default to false, "0" strings and zeros, so callers can leave them out when no individual
 * miner data is set.
 */
data class EstadoMiNodo(
    val viaConexion: String,
    val ipRespondio: String,
    val timestampServidorSeg: Long,
    val edadTelemetriaSeg: Long,
    val telemetriaDesactualizada: Boolean,
    val nodoOnline: Boolean,
    val chain: String,
    val blocks: Long,
    val headers: Long,
    val progresoSync: Double,
    val ibd: Boolean?,
    val sincronizado: Boolean?,
    val contadoresVerificados: Boolean,
    val paresTotales: Int,
    val paresIn: Int,
    val paresOut: Int,
    val electrsActivo: String,
    val ckpoolServicioActivo: String,
    val tempPiCelsius: Double?,
    val warnings: String,
    val poolStatus: String,
    val runtimeSeg: Long,
    val lastUpdatePoolSeg: Long,

    val users: Int,
    val workers: Int,
    val idle: Int,
    val disconnected: Int,

    val hr1m: String,
    val hr5m: String,
    val hr15m: String,
    val hr1h: String,
    val hr6h: String,
    val hr1d: String,
    val hr7d: String,
    val sps1m: Double,

    val acceptedShares: Long,
    val rejectedShares: Long,
    val bestShare: Long,
    val poolDiffMin: Long,
    val netDiff: Double,

    val bloquesGanadosConfirmados: Int,
    val premioPotencialTotalSats: Long,
    val premioPotencialFeesSats: Long,
    val premioPotencialMinero99Sats: Long,
    val premioPotencialOperador1Sats: Long,

    val walletName: String,
    val dirOperador1Pct: String,
    val dirMinero99Pct: String,
    val saldoConfirmadoMaduroSats: Long,
    val saldoInmaduroCoinbaseSats: Long,
    val saldoPendienteSats: Long,
    val movimientos: List<MovimientoLectura>,

    val mineroIndividualEncontrado: Boolean = false,
    val mineroHr1m: String = "0",
    val mineroHr5m: String = "0",
    val mineroHr1h: String = "0",
    val mineroHr1d: String = "0",
    val mineroHr7d: String = "0",
    val mineroWorkers: Int = 0,
    val mineroBestShare: Long = 0,
    val mineroAcceptedDiff: Long = 0
)
