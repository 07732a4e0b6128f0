/*
 * Shows the wallet's signed sends and its fund movements, and repaints the whole screen each time
 * the repository's view flow emits. onCreate sets up the column and starts collecting. pintar
 * clears the column and rebuilds one card per send and per movement. Each send card shows retry,
 * cancel or replace buttons according to that send's flags. Replacement runs in order:
 * pedirTasaReemplazo reads a fee rate and prepares a cancellation PSBT, revisarReemplazo shows it
 * for review, then it is signed with the seed and broadcast.
 */
package x39.wallet.android

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlinx.coroutines.launch
import x39.wallet.EnvioInfo
import x39.wallet.EstadoEnvio
import x39.wallet.PsbtPendiente
import x39.wallet.R

/**
 * Historial de envíos: PSBTs firmados y sus estados, más los
 * movimientos de fondos.
 */
class HistorialActivity : BaseActivity() {

    /**
     * Holds every card, and is lateinit. onCreate assigns it before starting collection, so pintar
     * always finds it set.
     */
    private lateinit var col: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.protegerContraCapturas()
        col = Estilo.columna(this)
        setContentView(Estilo.envolver(this, col))
        // The collection is tied to the activity's lifecycleScope. Every emitted Vista triggers a
        // full repaint through pintar.
        lifecycleScope.launch { repo.vista.collect { pintar(it) } }
    }

    fun pintar(v: WalletRepository.Vista) {
        // Each repaint starts from scratch, so without this call every emission would stack
        // duplicate cards under the old ones.
        col.removeAllViews()
        col.addView(cabecera(getString(R.string.x39w_his_titulo)))

        col.addView(Estilo.seccion(this, getString(R.string.x39w_his_firmados)))
        if (v.envios.isEmpty()) {
            col.addView(Estilo.texto(this, getString(R.string.x39w_his_ninguno), 13f, Estilo.tenue))
        }
        // Más recientes arriba.
        for (envio in v.envios.asReversed()) {
            col.addView(tarjetaEnvio(envio))
        }

        col.addView(Estilo.seccion(this, getString(R.string.x39w_his_movimientos)))
        if (v.movimientos.isEmpty()) {
            col.addView(Estilo.texto(this, getString(R.string.x39w_his_sin_movimientos), 13f, Estilo.tenue))
        }
        for (m in v.movimientos) {
            val t = Estilo.tarjeta(this)
            // Net amount is received minus sent. For example, 1000 received and 1500 sent gives
            // -500.
            val neto = (m.recibidoSat - m.enviadoSat).toLong()
            // Negative values already carry their own minus sign, so only non-negative ones get a
            // "+".
            val signo = if (neto >= 0) "+" else ""
            val color = if (neto >= 0) Estilo.ok else Estilo.claro
            // Locale.ROOT groups digits with commas, which are then swapped for dots. So 1234567
            // becomes "+1.234.567 sat".
            t.addView(Estilo.texto(this, "$signo${"%,d".format(Locale.ROOT, neto).replace(',', '.')} sat",
                16f, color))
            // A null altura selects the mempool label; otherwise the block height is shown.
            val conf = m.altura?.let { getString(R.string.x39w_his_bloque, it.toString()) }
                ?: getString(R.string.x39w_his_mempool)
            t.addView(Estilo.texto(this, "${m.txid.take(20)}… · $conf", 12f, Estilo.gris))
            col.addView(t)
        }
    }

    private fun tarjetaEnvio(e: EnvioInfo): LinearLayout {
        val t = Estilo.tarjeta(this)
        // States not listed here fall through to the neutral colour.
        val color = when (e.estado) {
            EstadoEnvio.CONFIRMADA -> Estilo.ok
            EstadoEnvio.FALLIDA -> Estilo.peligro
            EstadoEnvio.INCIERTA, EstadoEnvio.FIRMADA, EstadoEnvio.DIFUNDIENDO -> Estilo.aviso
            else -> Estilo.claro
        }
        t.addView(Estilo.texto(this, WalletRepository.texto(e.estado, this).uppercase(), 12f, color))
        t.addView(Estilo.texto(this, getString(R.string.x39w_his_envio_linea,
            Estilo.sat(e.importeSat), e.destino.take(18), Estilo.sat(e.comisionSat)), 13f))
        if (e.reemplazaA.isNotEmpty()) {
            t.addView(Estilo.texto(this, getString(R.string.x39w_his_reemplazo_de, e.reemplazaA.take(16)), 12f, Estilo.gris))
        }
        // txid abreviado, intentos de difusión y, si lo hay, el motivo.
        t.addView(Estilo.texto(this, getString(R.string.x39w_his_txid_intentos,
            e.txid.take(20), e.intentosDifusion.toString()) +
            (if (e.motivo.isNotEmpty()) "\n${e.motivo}" else ""), 12f, Estilo.gris))

        // Each button is added independently from its own flag, so one card may show several
        // actions or none.
        if (e.puedeReintentar) {
            t.addView(Estilo.boton(this, getString(R.string.x39w_his_reintentar), false) {
                lanzar { repo.difundir(e.txid) }
            })
        }
        if (e.puedeCancelar) {
            // Cancelación que libera el UTXO (sin tasa). El reemplazo pide
            // una tasa y la semilla.
            t.addView(Estilo.boton(this, getString(R.string.x39w_his_cancelar_libera), false) {
                lanzar { repo.cancelar(e.txid) }
            })
        }
        if (e.puedeReemplazar) {
            t.addView(Estilo.boton(this, getString(R.string.x39w_his_cancelar_reemplazo), false) {
                pedirTasaReemplazo(e)
            })
        }
        return t
    }

    private fun pedirTasaReemplazo(e: EnvioInfo) {
        val input = Estilo.campo(this, getString(R.string.x39w_his_tasa_reemplazo, Estilo.dec(e.satVb)), true)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.x39w_his_cancelar_reemplazo))
            .setMessage(getString(R.string.x39w_his_reemplazo_texto))
            .setView(input)
            .setPositiveButton(getString(R.string.x39w_revisar)) { _, _ ->
                val tasa = input.text.toString().replace(',', '.').toDoubleOrNull()
                if (tasa == null) {
                    aviso(getString(R.string.x39w_his_tasa_invalida)); return@setPositiveButton
                }
                lanzar {
                    // The cancellation is only prepared here. Nothing is signed until the user
                    // confirms in revisarReemplazo.
                    val p = repo.prepararCancelacion(e.txid, tasa)
                    revisarReemplazo(p)
                }
            }
            .setNegativeButton(getString(R.string.x39w_atras), null)
            .show()
    }

    /**
     * Shows the prepared replacement's details. Passing null as the negative listener just closes
     * the dialog without signing.
     */
    fun revisarReemplazo(p: PsbtPendiente) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.x39w_his_revisa_reemplazo))
            .setMessage(getString(R.string.x39w_his_reemplazo_detalle,
                p.reemplazaA.take(16), p.destino, Estilo.sat(p.importeSat),
                Estilo.sat(p.comisionSat), Estilo.dec(p.satVb)))
            .setPositiveButton(getString(R.string.x39w_his_firmar_difundir)) { _, _ ->
                conSemilla(getString(R.string.x39w_his_firmar_reemplazo),
                    getString(R.string.x39w_his_cancelacion_de, p.reemplazaA.take(12))) { seed ->
                    val firmado = repo.firmar(p.id, seed)
                    // Broadcasts the txid returned by signing, and the resulting state is then
                    // shown to the user.
                    val estado = repo.difundir(firmado.txid)
                    aviso(getString(R.string.x39w_his_reemplazo_estado,
                        WalletRepository.texto(estado.estado, this)))
                }
            }
            .setNegativeButton(getString(R.string.x39w_descartar), null)
            .show()
    }
}
