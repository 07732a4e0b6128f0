/*
 * Runs a send wizard inside one column that each step clears and rebuilds. The form reads
 * destination, amount, fee rate and a fee cap, and passes them to repo.prepararEnvio inside
 * lanzar. The returned PsbtPendiente feeds the review step. That step signs by id once conSemilla
 * supplies a mnemonic, then hands the txid to resultado. resultado broadcasts it through
 * repo.difundir and shows the outcome or the failure.
 */
package x39.wallet.android

import android.os.Bundle
import android.widget.LinearLayout
import java.util.Locale
import x39.wallet.EstadoEnvio
import x39.wallet.PsbtPendiente
import x39.wallet.R

/**
 * Flujo de envío: formulario, revisión de lo que el motor redactó y firma con la semilla presentada.
 */
class EnviarActivity : BaseActivity() {

    /** Columna del asistente, reutilizada por los pasos formulario → revisión → resultado. */
    private lateinit var col: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.protegerContraCapturas()
        col = Estilo.columna(this)
        setContentView(Estilo.envolver(this, col))
        formulario()
    }

    /**
     * Clearing the column lets Descartar on the review screen come back here. Because the fields
     * are recreated, earlier entries are not kept.
     */
    private fun formulario() {
        col.removeAllViews()
        col.addView(cabecera(getString(R.string.x39w_env_titulo)))

        val destino = Estilo.campo(this, getString(R.string.x39w_env_destino))
        val importe = Estilo.campo(this, getString(R.string.x39w_env_importe), true)
        val tasa = Estilo.campo(this, getString(R.string.x39w_env_tasa), true)
        val max = Estilo.campo(this, getString(R.string.x39w_env_maximo), true)
        col.addView(destino); col.addView(importe); col.addView(tasa); col.addView(max)

        col.addView(Estilo.boton(this, getString(R.string.x39w_env_estimar), false) {
            // Fills the fee-rate field with the engine's estimate. The user can still edit it
            // before reviewing.
            lanzar { tasa.setText(Estilo.dec(repo.estimarComision())) }
        })

        col.addView(Estilo.boton(this, getString(R.string.x39w_revisar)) {
            val dest = destino.text.toString().trim()
            val sats = importe.text.toString().trim().toULongOrNull()
            val satVb = tasa.text.toString().trim().replace(',', '.').toDoubleOrNull()
            // Sin tope indicado se usan 10 000 sats.
            val maxSats = max.text.toString().trim().toULongOrNull() ?: 10000uL
            // The cap is not checked, since it always has a value. An amount like "1.5" fails here
            // because it is not a whole ULong.
            if (dest.isEmpty() || sats == null || satVb == null) {
                aviso(getString(R.string.x39w_env_faltan_datos))
                return@boton
            }
            lanzar {
                // The review screen is built only after prepararEnvio returns. If it does not
                // return, the form stays on screen.
                revision(repo.prepararEnvio(dest, sats, satVb, maxSats))
            }
        })
    }

    private fun revision(psbt: PsbtPendiente) {
        col.removeAllViews()
        col.addView(cabecera(getString(R.string.x39w_env_revisa)))
        val tarjeta = Estilo.tarjeta(this)
        tarjeta.addView(Estilo.texto(this, getString(R.string.x39w_env_destino_linea, psbt.destino), 13f))
        tarjeta.addView(Estilo.texto(this, getString(R.string.x39w_env_importe_linea, Estilo.sat(psbt.importeSat))))
        tarjeta.addView(
            Estilo.texto(
                this,
                getString(
                    R.string.x39w_env_comision_linea,
                    Estilo.sat(psbt.comisionSat), psbt.vbytes.toString(), Estilo.dec(psbt.satVb),
                    Estilo.sat(psbt.maxComisionSat),
                ),
            ),
        )
        // The no-change wording depends on whether the change field is empty, not on cambioSat
        // being zero.
        val cambioTxt = if (psbt.cambio.isEmpty()) getString(R.string.x39w_env_sin_cambio)
            else getString(R.string.x39w_env_cambio, Estilo.sat(psbt.cambioSat))
        tarjeta.addView(Estilo.texto(this, cambioTxt, 13f, Estilo.gris))
        // Locale.ROOT keeps the lowercasing independent of the device language, so the network
        // name reads the same everywhere.
        val red = psbt.red.name.lowercase(Locale.ROOT)
        tarjeta.addView(
            Estilo.texto(
                this,
                getString(R.string.x39w_env_red_caduca, red, psbt.caducaEnS.toString()),
                12f,
                Estilo.tenue,
            ),
        )
        col.addView(tarjeta)
        col.addView(Estilo.texto(this, getString(R.string.x39w_env_motor_recomprueba), 12f, Estilo.gris))

        col.addView(Estilo.boton(this, getString(R.string.x39w_env_firmar_enviar)) {
            // Firmar requiere presentar la semilla.
            conSemilla(
                getString(R.string.x39w_env_firmar_titulo),
                getString(R.string.x39w_env_firmar_sub, Estilo.sat(psbt.importeSat), psbt.destino.take(12)),
            ) { mnemonico ->
                val sellada = repo.firmar(psbt.id, mnemonico)
                resultado(sellada.txid)
            }
        })
        col.addView(Estilo.boton(this, getString(R.string.x39w_descartar), false) { formulario() })
    }

    internal fun resultado(txid: String) {
        col.removeAllViews()
        col.addView(cabecera(getString(R.string.x39w_env_firmada)))
        col.addView(Estilo.texto(this, getString(R.string.x39w_env_txid, txid), 12f, Estilo.gris))
        col.addView(Estilo.texto(this, getString(R.string.x39w_env_difundiendo), 13f))
        // lanzar takes the failure handler first and the work second. Both add views below the
        // txid and the broadcasting notice instead of clearing them.
        lanzar(
            { e ->
                // Si la difusión falla, se indica el motivo y se ofrece volver.
                col.addView(
                    Estilo.texto(this, getString(R.string.x39w_env_fallo_difusion, textoDeFallo(e)), 13f, Estilo.aviso),
                )
                col.addView(Estilo.boton(this, getString(R.string.x39w_env_volver), false) { finish() })
            },
            {
                val estado = repo.difundir(txid)
                col.addView(
                    Estilo.texto(
                        this,
                        getString(
                            R.string.x39w_env_estado,
                            WalletRepository.texto(estado.estado, this),
                        ) + if (estado.motivo.isNotEmpty()) " — " + estado.motivo else "",
                        14f,
                        if (estado.estado == EstadoEnvio.ENVIADA) Estilo.ok else Estilo.aviso,
                    ),
                )
                col.addView(Estilo.boton(this, getString(R.string.x39w_env_volver)) { finish() })
            },
        )
    }
}
