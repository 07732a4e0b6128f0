/*
 * Builds the wallet's main screen in code and keeps it in step with the repository. onCreate
 * assembles a column with a balance card, a hidden banner for an unresolved send and the
 * navigation buttons, then starts two collectors that both end in pintar. The node-state collector
 * always repaints from repo.vista.value, so a change in the node alone still refreshes everything.
 * onResume checks the platform and routes by repository state, opening the wallet and starting
 * node watching, which onPause stops again.
 */
package x39.wallet.android

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import x39.wallet.R

/** Pantalla principal: saldo, envío en curso y panel del nodo. */
class BilleteraActivity : BaseActivity() {

    // Vistas que se rellenan desde el repositorio.
    private lateinit var saldo: TextView
    private lateinit var detalle: TextView
    private lateinit var redTxt: TextView
    /** Entre onResume y onPause: la pantalla está a la vista y puede vigilar el nodo. */
    private var aLaVista = false
    /**
     * Shown only while an unresolved send exists. pintar empties and refills it on every repaint.
     */
    private lateinit var banner: LinearLayout
    /**
     * Outer column holding every view. It is wrapped by Estilo.envolver before it becomes the
     * content view.
     */
    private lateinit var col: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        col = Estilo.columna(this)
        // The title takes the selected network's enum name in lower case.
        col.addView(cabecera(getString(R.string.x39w_billetera_titulo, repo.ajustes.red.name.lowercase())))

        // Panel de saldo.
        val tarjeta = Estilo.tarjeta(this)
        saldo = Estilo.texto(this, "—", 30f, Estilo.aviso).apply {
            setTypeface(typeface, Typeface.BOLD)
        }
        detalle = Estilo.texto(this, "", 12f, Estilo.gris)
        redTxt = Estilo.texto(this, "", 11f, Estilo.tenue)
        tarjeta.addView(saldo); tarjeta.addView(detalle); tarjeta.addView(redTxt)
        col.addView(tarjeta)

        // Tarjeta del envío en curso (si lo hay).
        banner = Estilo.tarjeta(this)
        banner.visibility = View.GONE
        col.addView(banner)

        // Acciones.
        val fila = Estilo.fila(this)
        fila.addView(Estilo.boton(this, getString(R.string.x39w_recibir)) {
            startActivity(Intent(this, RecibirActivity::class.java))
        }.apply {
            // Width 0 with weight 1 on both buttons splits the row evenly. The 5 dp margins on
            // their facing sides leave a gap between them.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginEnd = Estilo.dp(this@BilleteraActivity, 5) }
        })
        fila.addView(Estilo.boton(this, getString(R.string.x39w_enviar), false) {
            startActivity(Intent(this, EnviarActivity::class.java))
        }.apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginStart = Estilo.dp(this@BilleteraActivity, 5) }
        })
        col.addView(fila)

        col.addView(Estilo.boton(this, getString(R.string.x39w_historial_envios), false) {
            startActivity(Intent(this, HistorialActivity::class.java))
        })
        col.addView(Estilo.boton(this, getString(R.string.x39w_sincronizar), false) {
            lanzarSinRepetirElNodo { repo.sincronizar() }
        })
        col.addView(Estilo.boton(this, getString(R.string.x39w_emparejar_boton), false) {
            startActivity(Intent(this, EmparejarActivity::class.java))
        })
        col.addView(Estilo.boton(this, getString(R.string.x39w_ajustes_nodo_boton), false) {
            startActivity(Intent(this, AjustesActivity::class.java))
        })

        // Pie.
        col.addView(Estilo.texto(this, getString(R.string.x39w_autocustodia), 11f, Estilo.tenue))

        // All lateinit views are assigned before the collectors below start, so pintar can touch
        // them on the first emission.
        setContentView(Estilo.envolver(this, col))

        // Se repinta con cada cambio del estado del repositorio.
        lifecycleScope.launch {
            // Runs in lifecycleScope, so collection stops when the activity is destroyed.
            repo.vista.collect { v -> pintar(v) }
        }
        // También cuando cambia SOLO el panel del nodo, sin que cambie el resto.
        lifecycleScope.launch {
            // The emitted node state is ignored here. pintar reads repo.nodo.estado.value itself,
            // together with the current vista.
            repo.nodo.estado.collect { pintar(repo.vista.value) }
        }
    }

    override fun onResume() {
        super.onResume()
        aLaVista = true
        // finish plus return ensures no repository work starts on an unsupported platform.
        if (!Redes.androidCompatible()) {
            aviso(getString(R.string.x39w_android6))
            finish()
            return
        }
        when (repo.estado()) {
            WalletRepository.Estado.SIN_BILLETERA -> startActivity(Intent(this, CrearRestaurarActivity::class.java))
            WalletRepository.Estado.CLAVE_INVALIDADA -> claveInvalidada()
            else -> lanzar {
                // abrir has to finish before nodo.config is read, so the watcher and the first
                // sync run against an opened client.
                repo.abrir()
                // Con el cliente ya abierto, el panel vigila el nodo por su cuenta, si la
                // pantalla sigue a la vista (un onPause ya lo apagó si no).
                if (repo.nodo.config != null && aLaVista) {
                    // Paired with vigilar(false) in onPause, so watching is restarted on every
                    // resume.
                    repo.nodo.vigilar(true)
                    // Al abrir la vista, intentamos una primera sincronizacion; un fallo aquí se ignora.
                    try {
                        repo.sincronizar()
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Watching is switched off before super.onPause.
     */
    override fun onPause() {
        // Fuera de la pantalla se deja de vigilar el nodo.
        aLaVista = false
        repo.nodo.vigilar(false)
        super.onPause()
    }

    /**
     * Refresca TODO lo que muestra la pantalla a partir del estado actual del repositorio.
     */
    private fun pintar(v: WalletRepository.Vista) {
        // With no saldo, the balance shows a dash and the detail line is empty.
        saldo.text = v.saldo?.let { Estilo.sat(it.total) } ?: "—"
        detalle.text = v.saldo?.let {
            getString(R.string.x39w_saldo_detalle, Estilo.sat(it.confirmado), Estilo.sat(it.pendiente))
        } ?: ""
        // Línea del nodo: su descripción y, debajo, su estado.
        val cfg = repo.nodo.config
        redTxt.text = buildString {
            append(
                if (cfg == null) getString(R.string.x39w_sin_nodo)
                else getString(R.string.x39w_nodo_en_uso, textoPantalla(this@BilleteraActivity, cfg.descripcionNodo()))
            )
            // The short unencrypted-TCP warning appears only when the config is not encrypted and
            // the tunnel is not ModoTunel.X39.
            if (cfg != null && !cfg.cifrado() && cfg.tunel != ModoTunel.X39) {
                append("  ").append(getString(R.string.x39w_tcp_sin_cifrar_corto))
            }
            if (cfg?.proxySocks5 != null) {
                append("  ").append(getString(R.string.x39w_por_proxy))
            }
            // Each EstadoNodo case adds at most one line. Sano appends the fingerprint marker only
            // when huellaVista is non-empty. Caido appends the retry countdown only when
            // proximoIntentoEnS is above 0, so a value of 0 shows the error alone. SinConfigurar
            // adds nothing.
            when (val e = repo.nodo.estado.value) {
                is EstadoNodo.Sano -> append("\n").append(
                    getString(R.string.x39w_nodo_sano_linea, e.info.altura.toString(), e.info.latenciaMs.toString()) +
                        if (e.info.huellaVista.isNotEmpty()) " ${getString(R.string.x39w_huella_comprobada_corto)}" else ""
                )
                is EstadoNodo.Caido -> append("\n").append(
                    getString(R.string.x39w_nodo_caido_linea, textoPantalla(this@BilleteraActivity, e.ultimoError)) +
                        if (e.proximoIntentoEnS > 0) " ${getString(R.string.x39w_reintento_en, e.proximoIntentoEnS.toString())}" else ""
                )
                is EstadoNodo.RedIncorrecta ->
                    append("\n").append(getString(R.string.x39w_nodo_otra_red_linea, e.detalle))
                is EstadoNodo.HuellaIncorrecta ->
                    append("\n").append(getString(R.string.x39w_huella_incorrecta_linea))
                is EstadoNodo.Conectando ->
                    append("\n").append(getString(R.string.x39w_nodo_conectando_linea))
                is EstadoNodo.SinConfigurar -> Unit
            }
            // The height line is always added, whatever the node state, and the syncing marker is
            // appended to it.
            append("\n").append(getString(R.string.x39w_altura_linea, v.altura.toString()))
            if (v.sincronizando) append(" ").append(getString(R.string.x39w_sincronizando))
            if (v.escaneoPendiente) {
                append("\n").append(getString(R.string.x39w_escaneo_pendiente_aviso))
            }
            v.ultimoError?.let {
                append("\n⚠ ").append(textoPantalla(this@BilleteraActivity, it))
            }
        }

        // Envío en curso, si lo hay.
        val envio = v.envioEnCurso
        // Clearing first keeps repeated repaints from stacking duplicate rows. When there is no
        // send, the banner is hidden and the early return skips the rest.
        banner.removeAllViews()
        if (envio == null) {
            banner.visibility = View.GONE
            return
        }
        banner.visibility = View.VISIBLE
        banner.addView(Estilo.texto(this, getString(R.string.x39w_envio_sin_resolver), 12f, Estilo.aviso))
        // Only the first 16 characters of the txid are shown. The motivo is appended after a
        // separator only when it is non-empty.
        banner.addView(
            Estilo.texto(
                this,
                getString(
                    R.string.x39w_txid_estado,
                    envio.txid.take(16),
                    WalletRepository.texto(envio.estado, this),
                ) + if (envio.motivo.isNotEmpty()) " · ${envio.motivo}" else "",
                12f,
                Estilo.gris
            )
        )
        // The destination is cut to 14 characters. The broadcast attempt count appears alongside
        // amount and fee.
        banner.addView(
            Estilo.texto(
                this,
                getString(
                    R.string.x39w_envio_resumen,
                    Estilo.sat(envio.importeSat),
                    envio.destino.take(14),
                    Estilo.sat(envio.comisionSat),
                    envio.intentosDifusion.toString(),
                ),
                12f,
                Estilo.gris
            )
        )

        // Acciones: reintentar la misma transacción, cancelarla o abrir el historial.
        if (envio.puedeReintentar) {
            // Rebroadcasts the same txid through lanzarSinRepetirElNodo, so an error the node
            // panel already shows is not reported twice.
            banner.addView(
                Estilo.boton(
                    this,
                    getString(R.string.x39w_reintentar_misma_tx)
                ) { lanzarSinRepetirElNodo { repo.difundir(envio.txid) } }
            )
        }
        if (envio.puedeCancelar) {
            banner.addView(
                Estilo.boton(
                    this,
                    getString(R.string.x39w_cancelar_libera),
                    false
                ) {
                    // Cancelling uses plain lanzar, without the node-panel filter.
                    lanzar { repo.cancelar(envio.txid) }
                }
            )
        }
        // No replacement happens on this screen; the button only opens the history.
        if (envio.puedeReemplazar) {
            banner.addView(
                Estilo.boton(
                    this,
                    getString(R.string.x39w_cancelar_reemplazo_historial),
                    false
                ) { startActivity(Intent(this, HistorialActivity::class.java)) }
            )
        }
        // When none of the three actions applies, a waiting-for-confirmation note takes their
        // place.
        if (!envio.puedeReintentar && !envio.puedeCancelar && !envio.puedeReemplazar) {
            banner.addView(
                Estilo.texto(
                    this,
                    getString(R.string.x39w_esperando_confirmacion),
                    12f,
                    Estilo.tenue
                )
            )
        }
    }

    /**
     * Como [lanzar], pero no avisa de un fallo que ya muestra el panel del nodo.
     */
    private fun lanzarSinRepetirElNodo(bloque: suspend () -> Unit) {
        // Passes lanzar a custom error handler. An aviso is shown only when loMuestraElNodo
        // reports that the current node state does not already display the error.
        lanzar({ error ->
            if (!WalletRepository.loMuestraElNodo(error, repo.nodo.estado.value)) {
                aviso(textoDeFallo(error))
            }
        }) { bloque() }
    }
}
