/*
 * Tests TelemetriaPi5 parsing. Hashrate strings with unit prefixes are converted to terahashes per
 * second. A JSON reply with a node block, pool raw lines, wallet notices and a block template
 * becomes the figures the screen reads. That includes the reward split and the movements list,
 * while a raw line that is not JSON is skipped.
 */
package io.livekit.android.sample

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelemetriaPi5Test {

    @Test
    fun losHashratesPasanATerahashes() {
        // A comma decimal is read like a point, and P is 1000 T: 1.5 × 1000 = 1500.
        assertEquals(1500.0, TelemetriaPi5.hashrateATerahashes("1,5 PH/s"), 1e-9)
        // E is 10^6 T, and the space before the unit is optional.
        assertEquals(1.2e6, TelemetriaPi5.hashrateATerahashes("1.2EH/s"), 1e-6)
        assertEquals(0.5, TelemetriaPi5.hashrateATerahashes("500 GH/s"), 1e-12)
        assertEquals(3.0, TelemetriaPi5.hashrateATerahashes("3T"), 1e-12)
        // A bare number counts as hashes per second: 2 / 10^12 = 2e-12 T.
        assertEquals(2e-12, TelemetriaPi5.hashrateATerahashes("2"), 1e-24)
        // Text with no number yields 0 instead of an error.
        assertEquals(0.0, TelemetriaPi5.hashrateATerahashes("sin datos"), 0.0)
    }

    @Test
    fun lasLineasCrudasDeCkpoolYLosNombresAlternativosDanLasCifras() {
        // Seconds since the epoch, the unit of lastupdate in the raw pool line.
        val ahora = System.currentTimeMillis() / 1000
        // Pool lines come as strings: one JSON object behind a pool.status prefix, then objects
        // for hashrates and shares, and a line that is not JSON and must not stop parsing. The
        // wallet notices mix a receive with free text.
        val raiz = JSONObject()
            .put("node", JSONObject().put("blocks", 880_000).put("headers", 880_001).put("connections", 12).put("chain", "main"))
            .put("pool", JSONObject().put("status", "online").put("raw_lines", JSONArray()
                .put("pool.status {\"runtime\": 3600, \"lastupdate\": $ahora, \"Users\": 2, \"Workers\": 5, \"Idle\": 1, \"Disconnected\": 0}")
                .put("{\"hashrate1m\": \"1.1T\", \"hashrate5m\": \"1.2T\", \"hashrate15m\": \"1.3T\", \"hashrate1hr\": \"1.4T\", \"hashrate6hr\": \"1.5T\", \"hashrate1d\": \"1.6T\", \"hashrate7d\": \"1.7T\"}")
                .put("{\"accepted\": 900, \"rejected\": 3, \"bestshare\": 77777, \"SPS1m\": 0.5, \"diff\": 12.5}")
                .put("no es json")))
            .put("wallet", JSONObject().put("avisos", JSONArray().put("receive: 1500 sats (3 conf)").put("texto suelto")))
            .put("block_template", JSONObject().put("subsidy_sats", 312_500_000L).put("fees_sats", 1_000_000L))
        val e = TelemetriaPi5.parsearRespuesta("http://127.0.0.1:8000", raiz)

        assertEquals(880_000L, e.blocks)
        // Both peer counts come out as the node's 12 connections.
        assertEquals(12, e.paresTotales)
        assertEquals(12, e.paresOut)
        assertEquals("RUNNING", e.poolStatus)
        assertEquals(3600L, e.runtimeSeg)
        assertEquals(5, e.workers)
        assertEquals("1.1T", e.hr1m)
        assertEquals("1.7T", e.hr7d)
        assertEquals(900L, e.acceptedShares)
        assertEquals(77_777L, e.bestShare)
        // Potential reward: subsidy 312,500,000 + fees 1,000,000 = 313,500,000 sats.
        assertEquals(313_500_000L, e.premioPotencialTotalSats)
        // The operator takes 1%: 313,500,000 / 100 = 3,135,000, and the miner figure is the
        // remainder.
        assertEquals(3_135_000L, e.premioPotencialOperador1Sats)
        assertEquals(313_500_000L - 3_135_000L, e.premioPotencialMinero99Sats)
        assertEquals("Nodo Personalizado", e.viaConexion)
        // Free text with no amount becomes a movimiento of 0 sats instead of being dropped.
        assertEquals(listOf("receive" to 1500L, "movimiento" to 0L), e.movimientos.map { it.categoria to it.montoSats })
        // The (3 conf) suffix of the notice becomes the confirmation status.
        assertEquals("Confirmado (3 conf)", e.movimientos[0].estadoMadurez)
    }
}
