package x39.wallet.android

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import x39.wallet.R

/**
 * Semilla. Tres recorridos sobre una misma columna:
 *
 * - **Crear:** genera la frase, la muestra sin que se pueda copiar ni capturar y, antes de
 *   guardarla, pide la palabra *k* para comprobar que se copió.
 * - **Restaurar:** el usuario teclea la frase en un campo sin portapapeles.
 * - **Recuperar clave:** comprueba la frase tecleada contra la semilla guardada y la vuelve a proteger.
 *
 * El estado de la creación (palabras, semilla) vive en esta clase y lo destruye siempre
 * [limpiar]: al pasar a segundo plano y al cerrar.
 */
class CrearRestaurarActivity : BaseActivity() {

    private lateinit var col: LinearLayout
    private var semilla: SemillaNueva? = null
    private var palabras: CharArray? = null

    /** Campo con su texto; se guarda un puntero para vaciarlo si cae a segundo plano. */
    private var campoActivo: CampoSinPortapapeles? = null

    private var recuperarClave = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.protegerContraCapturas()
        // The flag is read once. onStart uses it to pick between recovery and the start screen
        // every time the activity becomes visible.
        recuperarClave = intent.getBooleanExtra(EXTRA_RECUPERAR_CLAVE, false)
        col = Estilo.columna(this)
        setContentView(Estilo.envolver(this, col))
    }

    override fun onStart() {
        // onStop discards the phrase and seed, so coming back to the foreground redraws from the
        // start instead of resuming a half-finished creation.
        super.onStart()
        if (recuperarClave) {
            recuperacion()
        } else {
            inicio()
        }
    }

    /** La frase no queda en memoria al pasar a segundo plano. */
    override fun onStop() {
        // Runs before super.onStop so the phrase chars are zeroed as the screen leaves the
        // foreground.
        limpiar()
        super.onStop()
    }

    override fun onDestroy() {
        limpiar()
        super.onDestroy()
    }

    internal fun inicio() {
        // Cancelling back to this screen also closes any seed generated in crear.
        limpiar()
        col.removeAllViews()
        col.addView(cabecera(getString(R.string.x39w_crear_titulo)))
        val red = repo.ajustes.red.name.lowercase()
        col.addView(
            Estilo.texto(
                this,
                getString(R.string.x39w_crear_red, red),
                12f,
                Estilo.gris,
            ),
        )
        if (repo.nodo.config == null) {
            col.addView(
                Estilo.texto(this, getString(R.string.x39w_crear_sin_nodo), 12f, Estilo.aviso),
            )
        }
        col.addView(
            Estilo.boton(this, getString(R.string.x39w_crear_nueva)) { crear() },
        )
        col.addView(
            Estilo.boton(this, getString(R.string.x39w_crear_restaurar), false) { restaurar() },
        )
        col.addView(
            Estilo.boton(this, getString(R.string.x39w_ajustes), false) {
                startActivity(Intent(this, AjustesActivity::class.java))
            },
        )
    }

    // ---- Crear ----

    private fun crear() {
        lanzar {
            // La frase solo vive en el char[] de la semilla; no se convierte en String ni
            // pasa por el portapapeles.
            val sem = repo.semillaNueva()
            semilla = sem
            val chars = sem.palabras()
            palabras = chars

            col.removeAllViews()
            col.addView(cabecera(getString(R.string.x39w_crear_tus_12)))
            col.addView(
                Estilo.texto(
                    this,
                    getString(R.string.x39w_crear_copialas),
                    13f,
                    Estilo.gris,
                ),
            )
            val tarjeta = Estilo.tarjeta(this)
            tarjeta.addView(
                TextView(this).apply {
                    textSize = 18f
                    setTextColor(Estilo.claro)
                    setLineSpacing(0f, 1.4f)
                    // Sin selección ni pulsación larga: la frase no se puede copiar.
                    setTextIsSelectable(false)
                    setLongClickable(false)
                    setText(chars, 0, chars.size)
                },
            )
            col.addView(tarjeta)

            val confirmo = CheckBox(this).apply {
                text = getString(R.string.x39w_crear_he_copiado)
                setTextColor(Estilo.claro)
            }
            col.addView(confirmo)

            // Se pide una palabra al azar para comprobar que la frase se copió.
            val k = (1..12).random()
            col.addView(
                Estilo.texto(
                    this,
                    getString(R.string.x39w_crear_comprobacion, k.toString()),
                    13f,
                    Estilo.gris,
                ),
            )
            val campo = campoMnemonico(getString(R.string.x39w_crear_palabra_k, k.toString()))
            col.addView(campo)

            col.addView(
                Estilo.boton(this, getString(R.string.x39w_crear_proteger_crear)) {
                    // The checkbox is required before the typed word is read, so the field is left
                    // untouched when it is unchecked.
                    if (!confirmo.isChecked) {
                        aviso(getString(R.string.x39w_crear_confirma_copia))
                        return@boton
                    }
                    val escrita = campo.tomarChars()
                    val coincide = palabraK(chars, k, escrita)
                    // The typed copy is zeroed whether or not it matched, before the early return.
                    escrita.fill('\u0000')
                    if (!coincide) {
                        aviso(getString(R.string.x39w_crear_palabra_no_coincide, k.toString()))
                        return@boton
                    }
                    val mnemonico = sem.comoMnemonico()
                    guardarSemilla(mnemonico) {
                        repo.crear(mnemonico, false)
                        // Cleans up before finish, which zeroes the words and closes the seed. The
                        // later calls from onStop/onDestroy then find null fields and do nothing.
                        limpiar()
                        aviso(getString(R.string.x39w_crear_creada))
                        finish()
                    }
                },
            )
            col.addView(Estilo.boton(this, getString(R.string.x39w_cancelar), false) { inicio() })
        }
    }

    /**
     * Comprueba que [escrita], sin espacios alrededor y pasada a minúsculas, es la palabra *k*
     * (contando desde 1) de la frase [chars], separada por espacios. Compara carácter a carácter.
     */
    internal fun palabraK(chars: CharArray, k: Int, escrita: CharArray): Boolean {
        var ini = 0
        // The first k-1 words are skipped. Each pass stops on a space and steps one past it, so
        // words are taken to be separated by single spaces. For "abc de fgh" with k=2, ini becomes
        // 4 and fin becomes 6, which selects "de".
        var remaining = k - 1
        while (remaining > 0) {
            while (ini < chars.size && chars[ini] != ' ') ini += 1
            ini += 1
            remaining -= 1
        }
        var fin = ini
        while (fin < chars.size && chars[fin] != ' ') fin += 1
        var ei = 0
        var ef = escrita.size
        // Whitespace is trimmed by moving indices, so no trimmed copy of the typed word is made.
        while (ei < ef && escrita[ei].isWhitespace()) ei += 1
        while (ef > ei && escrita[ef - 1].isWhitespace()) ef -= 1
        // Lengths are compared first so the loop below never indexes past either word.
        if (fin - ini != ef - ei) return false
        for (j in 0 until fin - ini) {
            // Only the typed side is lowercased. The phrase chars are compared as they are.
            if (chars[ini + j] != escrita[ei + j].lowercaseChar()) return false
        }
        return true
    }

    /** Campo sin portapapeles para la frase o una palabra; queda como [campoActivo] para vaciarlo en [limpiar]. */
    private fun campoMnemonico(pista: String): CampoSinPortapapeles {
        val campo = CampoSinPortapapeles(this)
        campo.setTextColor(Estilo.claro)
        campo.hint = pista
        campo.setHintTextColor(Estilo.tenue)
        // Only the last field created is tracked. Each screen adds one and replaces the previous
        // reference.
        campoActivo = campo
        return campo
    }

    // ---- Restaurar ----

    private fun restaurar() {
        limpiar()
        col.removeAllViews()
        col.addView(cabecera(getString(R.string.x39w_restaurar_titulo)))
        col.addView(
            Estilo.texto(
                this,
                getString(R.string.x39w_restaurar_texto),
                13f,
                Estilo.gris,
            ),
        )
        val campo = campoMnemonico(getString(R.string.x39w_restaurar_pista)).apply {
            minLines = 3
        }
        col.addView(campo)
        col.addView(
            Estilo.boton(this, getString(R.string.x39w_restaurar_proteger)) {
                val chars = campo.tomarChars()
                val mnemonico = try {
                    // Invalid text shows a notice and keeps the screen open.
                    Mnemonico.deChars(chars)
                } catch (e: IllegalArgumentException) {
                    aviso(getString(R.string.x39w_texto_no_valido))
                    return@boton
                }
                guardarSemilla(mnemonico) {
                    // The result from repo.crear decides which completion message is shown.
                    val escaneado = repo.crear(mnemonico, true)
                    aviso(
                        getString(
                            if (escaneado) R.string.x39w_restaurada_escaneada
                            else R.string.x39w_restaurada_sin_escaneo,
                        ),
                    )
                    finish()
                }
            },
        )
        col.addView(
            Estilo.boton(this, getString(R.string.x39w_cancelar), false) {
                // The typed chars are zeroed before the screen is rebuilt.
                campo.tomarChars().fill('\u0000')
                inicio()
            },
        )
    }

    /**
     * Recuperación de clave: comprueba que la frase tecleada coincide con la semilla guardada
     * antes de volver a protegerla.
     */
    private fun recuperacion() {
        limpiar()
        col.removeAllViews()
        col.addView(cabecera(getString(R.string.x39w_recuperar_titulo)))
        col.addView(
            Estilo.texto(
                this,
                getString(R.string.x39w_recuperar_texto),
                13f,
                Estilo.gris,
            ),
        )
        val campo = campoMnemonico(getString(R.string.x39w_restaurar_pista)).apply {
            minLines = 3
        }
        col.addView(campo)
        col.addView(
            Estilo.boton(this, getString(R.string.x39w_recuperar_comprobar)) {
                val chars = campo.tomarChars()
                val mnemonico = try {
                    Mnemonico.deChars(chars)
                } catch (e: IllegalArgumentException) {
                    aviso(getString(R.string.x39w_texto_no_valido))
                    return@boton
                }
                lanzar(
                    { e ->
                        mnemonico.close()
                        aviso(e.message?.let { textoPantalla(this, it) } ?: getString(R.string.x39w_error))
                    },
                ) {
                    // The mnemonic is only passed on to guardarSemilla when it matches the stored
                    // seed. Otherwise it is closed here.
                    if (!repo.coincideSemilla(mnemonico)) {
                        mnemonico.close()
                        aviso(getString(R.string.x39w_recuperar_no_coinciden))
                        return@lanzar
                    }
                    guardarSemilla(mnemonico, true) {
                        aviso(getString(R.string.x39w_recuperar_protegida))
                        finish()
                    }
                }
            },
        )
        col.addView(
            Estilo.boton(this, getString(R.string.x39w_cancelar), false) {
                // The typed chars are zeroed before the activity finishes.
                campo.tomarChars().fill('\u0000')
                finish()
            },
        )
    }

    // ---- Limpieza ----

    /** Cierra la semilla y vacía los chars de la frase y del campo activo. */
    internal fun limpiar() {
        palabras?.fill('\u0000')
        palabras = null
        semilla?.close()
        semilla = null
        campoActivo?.tomarChars()?.fill('\u0000')
        campoActivo = null
    }

    companion object {
        const val EXTRA_RECUPERAR_CLAVE = "recuperar_clave"
    }
}
