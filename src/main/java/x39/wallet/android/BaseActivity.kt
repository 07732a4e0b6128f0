package x39.wallet.android

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import x39.wallet.R

/**
 * Ayudas comunes a todas las pantallas: repositorio, toasts, el patrón de coroutine que
 * atrapa también fallos no previstos (para no cerrar la app), el gate de seguridad
 * previo a cualquier uso de la semilla (descifrado con huella) y el diálogo de clave
 * invalidada.
 */
abstract class BaseActivity : AppCompatActivity() {

    protected lateinit var repo: Repositorio

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subclasses must call super.onCreate before touching repo, or the lateinit access throws.
        repo = WalletRepository.de(this)
    }

    protected fun aviso(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    /** Cabecera de subpantalla: flecha atrás + título.
     *  La flecha vuelve con onBackPressed, igual que el gesto atrás. */
    protected fun cabecera(titulo: String): View =
        Estilo.fila(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            // En RTL el "atrás" apunta a la derecha.
            val rtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
            addView(TextView(this@BaseActivity).apply {
                text = if (rtl) "→" else "←"
                textSize = 24f
                setTextColor(Estilo.claro)
                contentDescription = getString(R.string.x39w_volver)
                setPaddingRelative(0, Estilo.dp(this@BaseActivity, 4), Estilo.dp(this@BaseActivity, 16),
                    Estilo.dp(this@BaseActivity, 8))
                // Going through the dispatcher runs any registered back callbacks, the same as the
                // system gesture.
                setOnClickListener { onBackPressedDispatcher.onBackPressed() }
            })
            addView(Estilo.titulo(this@BaseActivity, titulo))
        }

    /**
     * Lanza una coroutine tolerante a errores: NO captura CancellationException (la
     * cancelación debe propagarse a lifecycleScope), pero convierte cualquier otro fallo
     * en un toast en vez del crash por excepción no capturada.
     * Quien necesite su propio camino de fallo lo da con [alFallar].
     */
    protected fun lanzar(alFallar: ((Throwable) -> Unit)? = null, bloque: suspend () -> Unit) {
        lifecycleScope.launch {
            try {
                bloque()
            } catch (c: CancellationException) {
                // Rethrow so lifecycleScope cancellation propagates. Without it, the Throwable
                // catch below would swallow it and show a toast for a screen that is already gone.
                throw c
            } catch (e: Throwable) {
                // When alFallar is given, it is the only reaction to the failure and no toast is
                // shown.
                if (alFallar != null) alFallar(e) else aviso(textoDeFallo(e))
            }
        }
    }

    /** Los mensajes de ErrorBilletera se pasan a texto de pantalla; cualquier otro fallo
     *  se registra sólo por su tipo y se sustituye por un texto genérico. */
    protected fun textoDeFallo(e: Throwable): String =
        if (e is ErrorBilletera) {
            // An ErrorBilletera with a null message falls back to the generic text.
            e.message?.let { textoPantalla(this, it) } ?: getString(R.string.x39w_fallo_generico)
        } else {
            // Only the exception type is logged, never its message. A failure while logging is
            // ignored so the generic text is still returned.
            try { Log.w(NodeBridgeImpl.ETIQUETA_REGISTRO, "operación fallida: ${e.javaClass.simpleName}") } catch (_: RuntimeException) {}
            getString(R.string.x39w_fallo_generico)
        }

    /**
     * Gate de lectura: el prompt de huella va ANTES de leer un carácter de la semilla
     * (acción sensible). Si la clave se invalidó lleva a restaurar; si otro error impide
     * leer lo avisa con su toast. [usar] recibe un mnémico efímero que se cierra al
     * salir, incluso con error.
     */
    protected fun conSemilla(titulo: String, subtitulo: String, usar: suspend (Mnemonico) -> Unit) {
        val cifrado = try {
            repo.almacen.prepararDescifrado()
        } catch (_: ClaveInvalidadaException) {
            // An invalidated key leads to the restore dialog instead of a toast.
            claveInvalidada(); return
        } catch (e: Exception) {
            aviso(e.message?.let { textoPantalla(this, it) } ?: getString(R.string.x39w_no_preparar_descifrado)); return
        }
        Autenticacion.pedir(this, cifrado, titulo, subtitulo, getString(R.string.x39w_cancelar),
            { cipher ->
                lanzar {
                    // La lectura no se corta por cancelación y corre fuera del hilo principal.
                    val m = withContext(NonCancellable) { withContext(Dispatchers.IO) { repo.almacen.leer(cipher) } }
                    try {
                        usar(m)
                    } finally {
                        m.close()
                    }
                }
            },
            // Cancelación del prompt (atrás en el diálogo): NO hay error — tono neutro.
            { _, msg -> aviso(getString(R.string.x39w_operacion_cancelada, textoPantalla(this, msg.toString()))) },
        )
    }

    /**
     * Gate de escritura: prepara cifrado, pide huella y guarda [mnemonico] cifrado.
     * [claveNueva]=true regenera la clave (restaurar tras invalidación); false la crea
     * sólo si falta (no destruye una existente).
     * [despues] corre SÓLO si el guardado fue bien; ante cualquier fallo avisa y cierra
     * el mnémico para no dejar la semilla en claro.
     */
    protected fun guardarSemilla(mnemonico: Mnemonico, claveNueva: Boolean = false, despues: suspend () -> Unit) {
        // Keep the specific catches above the general Exception catch, or it would take them over.
        // On every early return the mnemonic is closed because no callback will run.
        val cifrado = try {
            if (claveNueva) repo.almacen.regenerarClave() else repo.almacen.asegurarClave()
            repo.almacen.prepararCifrado()
        } catch (_: ClaveInvalidadaException) {
            mnemonico.close(); claveInvalidada(); return
        } catch (_: IllegalStateException) {
            // Se avisa de que hace falta un bloqueo de pantalla.
            mnemonico.close(); aviso(getString(R.string.x39w_pantalla_bloqueo)); return
        } catch (e: Exception) {
            mnemonico.close(); aviso(e.message?.let { textoPantalla(this, it) } ?: getString(R.string.x39w_no_preparar_cifrado)); return
        }
        Autenticacion.pedir(this, cifrado, getString(R.string.x39w_proteger_semilla),
            getString(R.string.x39w_proteger_semilla_sub), getString(R.string.x39w_cancelar),
            { cipher ->
                lanzar(alFallar = { e -> mnemonico.close(); aviso(e.message?.let { textoPantalla(this, it) } ?: e.javaClass.simpleName) }) {
                    // El guardado no se corta por cancelación y corre fuera del hilo principal;
                    // el mnémico se cierra al terminar, también si falla [despues].
                    try {
                        // Only the save runs as non-cancellable, so it is never abandoned halfway.
                        // despues runs in the normal context and can still be cancelled.
                        withContext(NonCancellable) { withContext(Dispatchers.IO) { repo.almacen.guardar(cipher, mnemonico) } }
                        despues()
                    } finally {
                        mnemonico.close()
                    }
                }
            },
            { _, msg -> mnemonico.close(); aviso(getString(R.string.x39w_operacion_cancelada, textoPantalla(this, msg.toString()))) },
        )
    }

    /** Diálogo ante clave invalidada: ofrece restaurar con las 12 palabras. */
    protected fun claveInvalidada() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.x39w_clave_invalidada_titulo))
            .setMessage(getString(R.string.x39w_clave_invalidada_msg))
            .setPositiveButton(getString(R.string.x39w_escribir_12)) { _, _ ->
                startActivity(Intent(this, CrearRestaurarActivity::class.java).putExtra(CrearRestaurarActivity.EXTRA_RECUPERAR_CLAVE, true))
            }
            .setNegativeButton(getString(R.string.x39w_ahora_no), null)
            .show()
    }
}
