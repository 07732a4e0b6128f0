/*
 * Drives pairing with another node from a package text that arrives by file picker, QR scanner or
 * intent extra. All three sources end in procesar, which clears any earlier preview, parses the
 * text against the configured network and the current clock, and paints either a rejection card or
 * a preview card into zona. The preview's confirm button parses the stored textoActual again and
 * runs repo.nodo.adoptarSiSano inside lifecycleScope. The job is kept in trabajo so that descartar
 * or a new package can cancel it. zona must exist before procesar runs, so the intent extra is
 * read only at the end of onCreate.
 */
package x39.wallet.android

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import java.io.InputStream
import java.util.concurrent.CancellationException

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import x39.wallet.R

/**
 * Emparejamiento de un nodo ajeno.
 *
 * Nada entra al repositorio hasta el final:
 *
 *  1. [Emparejamiento.analizar] valida el paquete. Un rechazo muestra SOLO el
 *     motivo y no guarda nada.
 *  2. Vista previa siempre, aunque se reciba por enlace.
 *  3. Al confirmar se vuelve a analizar (doble guarda) y se pasa la config
 *     derivada del paquete a [NodeBridge.adoptarSiSano].
 */
class EmparejarActivity : BaseActivity() {

    /**
     * Holds at most one card, either a rejection or a preview; every repaint empties it first, so
     * cards never stack. It is lateinit, so any call to procesar before onCreate assigns it would
     * throw.
     */
    private lateinit var zona: LinearLayout

    /** El paquete analizado y válido del que se ofrece la vista previa, o null. */
    private var textoActual: String? = null
    /**
     * The adoption job in flight, if any; it is cancelled by descartar and again before each new
     * confirm launches.
     */
    private var trabajo: Job? = null

    /**
     * El reloj, en segundos. Valor real por defecto; un test puede sustituirlo
     * antes de `onCreate`.
     */
    var reloj: () -> Long = { System.currentTimeMillis() / 1000 }

    /** Importar archivo — selector del sistema. */
    private val elegirFichero = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let { leerFichero(it) } }

    /** El escáner QR, que devuelve el payload como texto crudo. */
    private val escanear = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r -> r.data?.getStringExtra(EscanearQrActivity.EXTRA_RESULTADO)?.let(::procesar) }

    /**
     * The scanner opens only when the user grants the camera; a denial shows a notice and leaves
     * the screen as it was.
     */
    private val permisoCamara =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
            if (ok) {
                escanear.launch(Intent(this, EscanearQrActivity::class.java))
            } else {
                aviso(getString(R.string.x39w_emp_sin_camara))
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val raiz = Estilo.columna(this)
        raiz.addView(cabecera(getString(R.string.x39w_emp_titulo)))
        raiz.addView(
            Estilo.texto(this, getString(R.string.x39w_emp_texto), 12f, Estilo.gris),
        )

        val fila = Estilo.fila(this)
        fila.addView(
            Estilo.boton(this, getString(R.string.x39w_emp_importar), primario = false) {
                // The picker filters only by MIME type, so the list is broad; the content is still
                // limited by leerAcotado and checked by analizar.
                elegirFichero.launch(arrayOf("application/json", "text/plain",
                    "application/octet-stream", "text/*"))
            }.also { it.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginEnd = Estilo.dp(this@EmparejarActivity, 5) } },
        )
        fila.addView(
            Estilo.boton(this, getString(R.string.x39w_emp_escanear)) {
                // Checking first means a camera that is already granted skips the system dialog
                // and opens the scanner directly.
                val concedido = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.CAMERA,
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                if (concedido) {
                    escanear.launch(Intent(this, EscanearQrActivity::class.java))
                } else {
                    permisoCamara.launch(Manifest.permission.CAMERA)
                }
            }.also { it.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginStart = Estilo.dp(this@EmparejarActivity, 5) } },
        )
        raiz.addView(fila)

        // Added after the button row, so cards appear below it; it is assigned before the extra is
        // processed because descartar and the painters use it.
        zona = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        raiz.addView(zona)

        setContentView(Estilo.envolver(this, raiz))

        // Entrada por enlace. Va por `procesar`, exactamente la misma guarda que
        // el resto.
        intent.getStringExtra(EXTRA_TEXTO)?.let(::procesar)
    }

    /**
     * Lee el fichero LIMITANDO lo que acepta a `16384` bytes. Por encima es
     * rechazar, no truncar.
     */
    internal fun leerAcotado(s: InputStream): String {
        // The buffer is one byte larger than the limit. Reading up to 16385 bytes is enough to
        // tell a 16384-byte file, which is accepted, from anything bigger without reading the rest
        // of the stream. For example, a 20000-byte file stops at total 16385 and throws.
        val limite = Emparejamiento.MAX_BYTES + 1
        val buf = ByteArray(limite)
        var total = 0
        while (total < limite) {
            // read may return fewer bytes than requested, so the loop keeps filling from offset
            // total until the stream ends or the buffer is full.
            val n = s.read(buf, total, limite - total)
            if (n < 0) break
            total += n
        }
        if (total > Emparejamiento.MAX_BYTES) {
            throw ErrorEmparejamiento("el fichero es demasiado grande para ser un paquete (más de 16 KB)")
        }
        // Only the first total bytes are decoded; an empty stream yields an empty string, which
        // analizar then judges.
        return String(buf, 0, total, Charsets.UTF_8)
    }

    private fun leerFichero(uri: Uri) {
        // The failure lambda turns any error from this block, including the open and size errors,
        // into a rejection card; a fixed text is used when the error has no message.
        lanzar({ descartar(); pintarRechazo(it.message ?: "no se pudo leer el fichero") }) {
            // Opening and reading run on the IO dispatcher. A null stream becomes an
            // ErrorEmparejamiento, and use closes the stream even when leerAcotado throws.
            val texto = withContext(Dispatchers.IO) {
                (contentResolver.openInputStream(uri)
                    ?: throw ErrorEmparejamiento("no se pudo abrir el fichero"))
                    .use { leerAcotado(it) }
            }
            procesar(texto)
        }
    }

    /** Analiza el paquete y, si es válido, muestra la vista previa. */
    fun procesar(texto: String) {
        // Clearing first means an earlier preview or a pending confirmation never survives a new
        // package, even when the new one is rejected.
        descartar()
        val p = try {
            // reloj is read on every call, so a clock set by a test governs both this check and
            // the one made at confirm time.
            Emparejamiento.analizar(texto, repo.ajustes.red, reloj())
        } catch (e: ErrorEmparejamiento) {
            pintarRechazo(e.message ?: "paquete inválido")
            return
        }
        // Only a package that parsed is stored here; the confirm handler re-reads this field
        // rather than trusting the parsed object from preview time.
        textoActual = texto
        pintarVistaPrevia(p)
    }

    /** Borra la vista previa y cancela cualquier prueba en curso. */
    private fun descartar() {
        trabajo?.cancel()
        trabajo = null
        textoActual = null
        zona.removeAllViews()
    }

    // Los textos que vienen del paquete se acotan al pintarlos (ver [textoPantalla]).
    private fun pintarRechazo(motivo: String) {
        // Every caller runs descartar first, so no check still running can save the node after
        // this card says nothing was saved; the card clears zona itself all the same.
        zona.removeAllViews()
        val tarjeta = Estilo.tarjeta(this)
        // Fixed descriptions such as "rechazo" and "vista_previa" give each card and control a
        // stable identifier to locate it by.
        tarjeta.contentDescription = "rechazo"
        tarjeta.addView(
            Estilo.texto(this, getString(R.string.x39w_emp_rechazado), 12f, Estilo.peligro),
        )
        tarjeta.addView(Estilo.texto(this, textoPantalla(this, motivo), 14f))
        tarjeta.addView(
            Estilo.texto(this, getString(R.string.x39w_emp_nada_guardado), 12f, Estilo.tenue),
        )
        zona.addView(tarjeta)
    }

    /**
     * Every row goes through one format resource, so label and value share the same layout.
     */
    private fun fila(etiqueta: String, valor: String): TextView =
        Estilo.texto(this, getString(R.string.x39w_emp_fila, etiqueta, valor), 13f)

    private fun pintarVistaPrevia(p: PaqueteEmparejamiento) {
        val tarjeta = Estilo.tarjeta(this)
        tarjeta.contentDescription = "vista_previa"
        tarjeta.addView(
            Estilo.texto(this, getString(R.string.x39w_emp_trae), 12f, Estilo.gris),
        )

        tarjeta.addView(fila(getString(R.string.x39w_emp_nombre), p.nombre))
        tarjeta.addView(
            fila(getString(R.string.x39w_emp_red), p.red.name.lowercase()),
        )
        tarjeta.addView(
            fila(
                getString(R.string.x39w_emp_servidor),
                p.electrum + if (p.electrum.startsWith("tcp://")) {
                    "  " + getString(R.string.x39w_emp_sin_cifrar)
                } else {
                    ""
                },
            ),
        )

        // The row starts with the abbreviated fingerprint; the button below rewrites this same
        // TextView with the full huellaSpki.
        val huella = fila(getString(R.string.x39w_emp_huella),
            textoPantalla(this, p.huellaAbreviada()))
        tarjeta.addView(huella)
        // The expand button is added only when there is a full fingerprint to show.
        if (p.huellaSpki.isNotEmpty()) {
            tarjeta.addView(
                Estilo.boton(this, getString(R.string.x39w_emp_ver_huella), primario = false) {
                    huella.text = getString(
                        R.string.x39w_emp_fila,
                        getString(R.string.x39w_emp_huella),
                        p.huellaSpki,
                    )
                },
            )
        }

        tarjeta.addView(
            fila(getString(R.string.x39w_emp_emitido), Emparejamiento.formatearUtc(p.emitidoS)),
        )
        tarjeta.addView(
            fila(getString(R.string.x39w_emp_caduca), Emparejamiento.formatearUtc(p.caducaS)),
        )

        // The let block ends with addView, which returns Unit, so the elvis branch after it runs
        // only when tunel is null and adds a single "none" row.
        p.tunel?.let { t ->
            tarjeta.addView(fila(
                getString(R.string.x39w_emp_tunel_endpoint),
                t.endpoint,
            ))
            // The key is shortened to its first and last six characters; for a 44-character key,
            // that is 6 + "…" + 6, or 13 characters on screen.
            tarjeta.addView(fila(
                getString(R.string.x39w_emp_tunel_clave),
                t.clavePublicaNodo.take(6) + "…" + t.clavePublicaNodo.takeLast(6),
            ))
            tarjeta.addView(fila(
                getString(R.string.x39w_emp_tunel_redes),
                t.ipsPermitidas.joinToString(", "),
            ))
            t.direccionMovil?.let {
                tarjeta.addView(fila(getString(R.string.x39w_emp_tunel_movil), it))
            }
            tarjeta.addView(
                Estilo.texto(this, getString(R.string.x39w_emp_tunel_aviso), 12f, Estilo.aviso),
            )
        } ?: tarjeta.addView(
            fila(getString(R.string.x39w_emp_tunel), getString(R.string.x39w_emp_no_trae)),
        )

        // An empty status line, kept for the progress and failure text written by the confirm job.
        val estado = Estilo.texto(this, "", 13f, Estilo.aviso).apply {
            contentDescription = "estado_emparejamiento"
        }
        tarjeta.addView(estado)

        // The action is left empty and the listener is set afterwards because it needs a reference
        // to confirmar itself to disable and re-enable it.
        val confirmar = Estilo.boton(this, getString(R.string.x39w_emp_confirmar)) {}.apply {
            contentDescription = "confirmar_emparejamiento"
        }
        confirmar.setOnClickListener {
            // La doble guarda: el paquete se vuelve a analizar AHORA, con el reloj
            // actual, y el nodo a guardar se deriva de él.
            val texto = textoActual ?: return@setOnClickListener
            val validado = try {
                Emparejamiento.analizar(texto, repo.ajustes.red, reloj())
            } catch (e: ErrorEmparejamiento) {
                // A package that has become invalid since the preview, for example one that has
                // expired, is rejected here. descartar cancels any job and clears the preview, so
                // nothing is adopted.
                descartar()
                pintarRechazo(e.message ?: "paquete inválido")
                return@setOnClickListener
            }

            // Disabling before launch blocks double taps; every path that does not finish the
            // activity enables it again.
            confirmar.isEnabled = false
            estado.text = getString(R.string.x39w_emp_comprobando)
            trabajo?.cancel()
            trabajo = lifecycleScope.launch {
                try {
                    // Se pasa la MISMA config derivada del paquete validado.
                    when (val r = repo.nodo.adoptarSiSano(validado.aConfig(), validado)) {
                        is EstadoNodo.Sano -> {
                            // Only a Sano result finishes the activity; every other state keeps
                            // the preview and shows describir's text in the status line.
                            aviso(getString(R.string.x39w_emp_sano, validado.nombre))
                            finish()
                        }
                        else -> {
                            estado.text = getString(
                                R.string.x39w_emp_no_guardado_motivo,
                                textoPantalla(this@EmparejarActivity, r.describir()),
                            )
                            confirmar.isEnabled = true
                        }
                    }
                } catch (_: CancellationException) {
                    // cancelada; no hay nada que repintar
                } catch (e: Exception) {
                    // Any other exception is shown by its message, bounded through textoPantalla,
                    // or by its class name when the message is null.
                    estado.text = getString(
                        R.string.x39w_emp_no_guardado_motivo,
                        (e.message?.let { textoPantalla(this@EmparejarActivity, it) }
                            ?: e.javaClass.simpleName),
                    )
                    confirmar.isEnabled = true
                }
            }
        }
        tarjeta.addView(confirmar)

        tarjeta.addView(
            Estilo.boton(this, getString(R.string.x39w_descartar), primario = false) { descartar() }
                .apply { contentDescription = "descartar_emparejamiento" },
        )

        zona.addView(tarjeta)
    }

    /**
     * Callers that open this screen put the package text under this key; it then goes through
     * procesar like a file or a scan.
     */
    companion object {
        /** Extra de entrada con el texto CRUDO del paquete. */
        const val EXTRA_TEXTO = "x39.wallet.PAQUETE"
    }
}
