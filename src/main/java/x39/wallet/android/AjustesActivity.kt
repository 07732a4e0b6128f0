/*
 * Builds the node settings screen, where the user picks either the x39 node for the current
 * network or their own Electrum server, can test it or make it the active one, and can change the
 * network while no wallet exists. All views are built in code inside onCreate. Two local functions
 * keep the screen in step with the input: refrescarCampos reacts to the typed server and the two
 * checkboxes, and mostrar reacts to the radio choice. Every result is painted into one status
 * TextView, and the x39 panel shows a copy of it. The own-node buttons go through
 * configListaOAviso, which builds the config from the fields with configPropio, validates it and
 * may read the server's certificate fingerprint before the repository is called.
 */
package x39.wallet.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import x39.wallet.R
import x39.wallet.Red

class AjustesActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ajustes is read once here; later comparisons, such as the saved server in configPropio
        // and the network in the spinner listener, use these values and not anything saved
        // afterwards.
        val ajustes = repo.ajustes
        val red = ajustes.red

        val cuerpo = Estilo.columna(this)
        cuerpo.addView(cabecera(getString(R.string.x39w_nodo_titulo)))
        cuerpo.addView(Estilo.texto(this, getString(R.string.x39w_nodo_intro), 12f, Estilo.gris))

        // ¿Hay nodo x39 para esta red?
        val x39Disponible = NodoX39.disponible(red)

        // la elección
        val grupo = RadioGroup(this)
        val rX39 = radio(getString(R.string.x39w_nodo_modo_x39), "modo_x39")
        // The x39 radio is disabled when this network has no x39 node; further down, the mode
        // shown is then forced to PROPIO, so a disabled radio is never the checked one at start.
        rX39.isEnabled = x39Disponible
        val rPropio = radio(getString(R.string.x39w_nodo_modo_propio), "modo_propio")
        grupo.addView(rX39)
        grupo.addView(rPropio)
        cuerpo.addView(grupo)
        if (!x39Disponible) {
            cuerpo.addView(Estilo.texto(this, getString(R.string.x39w_nodo_sin_x39_para_red, red.name.lowercase()), 12f, Estilo.tenue))
        }

        // el resultado de probar aparece aquí
        val estado = Estilo.texto(this, "", 13f, Estilo.gris).apply {
            contentDescription = "estado_nodo"
        }

        // --- nodo x39 ---
        val panelX39 = Estilo.tarjeta(this).apply { contentDescription = "panel_x39" }
        // config is null when the network has no x39 node; the x39 card then stays empty and
        // mostrar keeps the own-node panel visible whatever the choice.
        val config = NodoX39.config(red)
        if (config != null) {
            panelX39.addView(Estilo.texto(this, getString(R.string.x39w_nodo_x39_seccion), 12f, Estilo.gris))
            panelX39.addView(Estilo.texto(this, getString(R.string.x39w_nodo_x39_texto), 12f, Estilo.gris))
            panelX39.addView(Estilo.texto(this, getString(R.string.x39w_nodo_x39_servidor, config.electrum), 12f, Estilo.tenue))

            panelX39.addView(
                Estilo.boton(this, getString(R.string.x39w_nodo_probar), false) {
                    lanzar {
                        // Testing only paints the returned state; unlike the use button, it does
                        // not call usarNodo.
                        pintarEstado(estado, repo.probarNodo(config))
                    }
                }.apply { contentDescription = "probar_x39" },
            )
            panelX39.addView(
                Estilo.boton(this, getString(R.string.x39w_nodo_usar_x39)) {
                    lanzar {
                        repo.usarNodo(config, ModoNodo.X39)
                        // The state is read from repo.nodo.estado at this moment, after usarNodo
                        // has returned, rather than returned by the call.
                        pintarEstado(estado, repo.nodo.estado.value)
                    }
                }.apply { contentDescription = "usar_x39" },
            )
        }
        cuerpo.addView(panelX39)

        // --- tu nodo ---
        val panelPropio = Estilo.tarjeta(this).apply { contentDescription = "panel_propio" }
        panelPropio.addView(Estilo.texto(this, getString(R.string.x39w_nodo_propio_seccion), 12f, Estilo.gris))
        panelPropio.addView(Estilo.texto(this, getString(R.string.x39w_nodo_propio_texto), 12f, Estilo.gris))

        val campo = Estilo.campo(this, getString(R.string.x39w_nodo_campo_servidor)).apply {
            setText(ajustes.servidor)
            contentDescription = "campo_servidor"
        }
        panelPropio.addView(campo)
        // Aviso sobre la conexión tecleada: TCP en claro, o .onion sin proxy.
        val avisoTcp = Estilo.texto(this, "", 12f, Estilo.aviso)
        panelPropio.addView(avisoTcp)

        // Sin la casilla, la huella tecleada solo se oculta y se ignora.
        val casillaCert =
            casilla(getString(R.string.x39w_nodo_cert_propio), ajustes.huellaServidor.isNotEmpty(), "cert_propio")
        val campoHuella = Estilo.campo(this, getString(R.string.x39w_nodo_campo_huella)).apply {
            setText(ajustes.huellaServidor)
            contentDescription = "campo_huella"
        }
        val avisoCert = Estilo.texto(this, getString(R.string.x39w_cert_propio_aviso), 12f, Estilo.aviso)
        panelPropio.addView(casillaCert)
        panelPropio.addView(avisoCert)
        panelPropio.addView(campoHuella)

        val casillaProxy =
            casilla(getString(R.string.x39w_nodo_con_proxy), ajustes.proxySocks5.isNotEmpty(), "con_proxy")
        val campoProxy = Estilo.campo(this, getString(R.string.x39w_nodo_campo_proxy)).apply {
            // The field falls back to proxyDireccion when proxySocks5 is blank, but the checkbox
            // follows proxySocks5 alone, so that fallback text starts out hidden behind an
            // unchecked box.
            setText(ajustes.proxySocks5.ifBlank { ajustes.proxyDireccion })
            contentDescription = "campo_proxy"
        }
        panelPropio.addView(casillaProxy)
        panelPropio.addView(campoProxy)
        panelPropio.addView(Estilo.texto(this, getString(R.string.x39w_nodo_proxy_texto), 12f, Estilo.tenue))

        // El nodo público como vía fácil en signet.
        if (red == Red.SIGNET) {
            panelPropio.addView(Estilo.texto(this, getString(R.string.x39w_nodo_signet_texto), 12f, Estilo.gris))
            panelPropio.addView(
                Estilo.boton(this, getString(R.string.x39w_nodo_signet_boton), false) {
                    // This resets the fingerprint and both checkboxes. The text watcher and the
                    // checkbox listeners then run refrescarCampos, so the visibility updates
                    // without an explicit call.
                    campo.setText(SERVIDOR_PUBLICO_SIGNET)
                    casillaCert.isChecked = false
                    campoHuella.setText("")
                    casillaProxy.isChecked = false
                }.apply { contentDescription = "servidor_publico_signet" },
            )
        }
        // Con qué nodo se emparejó y cuándo.
        if (ajustes.emparejadoEn > 0 && ajustes.nombreNodo.isNotEmpty()) {
            panelPropio.addView(
                Estilo.texto(
                    this,
                    getString(R.string.x39w_nodo_emparejado, ajustes.nombreNodo, Emparejamiento.formatearUtc(ajustes.emparejadoEn)),
                    12f,
                    Estilo.tenue,
                ),
            )
        }
        panelPropio.addView(
            Estilo.boton(this, getString(R.string.x39w_emparejar_boton), false) {
                startActivity(Intent(this, EmparejarActivity::class.java))
            },
        )

        // Los campos se derivan de la entrada: los avisos reaccionan a lo
        // escrito, no a lo validado.
        fun refrescarCampos() {
            val servidorTecleado = campo.text.toString().trim()
            avisoTcp.text = when {
                servidorTecleado.startsWith("tcp://") &&
                    !servidorTecleado.lowercase().contains(".onion") ->
                    getString(R.string.x39w_nodo_aviso_tcp)
                servidorTecleado.lowercase().contains(".onion") && !casillaProxy.isChecked ->
                    getString(R.string.x39w_nodo_aviso_onion)
                else -> ""
            }
            // Sin esquema se entiende ssl://, como en configPropio.
            val conTls =
                servidorTecleado.startsWith("ssl://") ||
                    (servidorTecleado.isNotEmpty() && !servidorTecleado.contains("://"))
            casillaCert.visibility = if (conTls) View.VISIBLE else View.GONE
            avisoCert.visibility =
                if (conTls && casillaCert.isChecked) View.VISIBLE else View.GONE
            campoHuella.visibility =
                if (conTls && casillaCert.isChecked) View.VISIBLE else View.GONE
            // The proxy field depends only on its checkbox, not on the scheme typed.
            campoProxy.visibility = if (casillaProxy.isChecked) View.VISIBLE else View.GONE
        }
        casillaCert.setOnCheckedChangeListener { _, _ -> refrescarCampos() }
        casillaProxy.setOnCheckedChangeListener { _, _ -> refrescarCampos() }
        campo.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) = refrescarCampos()
            },
        )
        // This first call makes the visibility match the prefilled values before any listener
        // fires.
        refrescarCampos()

        panelPropio.addView(estado)
        panelPropio.addView(
            Estilo.boton(this, getString(R.string.x39w_nodo_probar_propio), false) {
                lanzar {
                    // Both own-node buttons build the config the same way. A null means the reason
                    // is already on screen, so the block returns without calling the repository.
                    val propio = configListaOAviso(casillaCert, estado, this, campo, campoHuella, red, ajustes, casillaProxy, campoProxy)
                        ?: return@lanzar
                    pintarEstado(estado, repo.probarNodo(propio))
                }
            }.apply { contentDescription = "probar_propio" },
        )
        panelPropio.addView(
            Estilo.boton(this, getString(R.string.x39w_nodo_usar_propio)) {
                lanzar {
                    val propio = configListaOAviso(casillaCert, estado, this, campo, campoHuella, red, ajustes, casillaProxy, campoProxy)
                        ?: return@lanzar
                    repo.usarNodo(propio, ModoNodo.PROPIO)
                    pintarEstado(estado, repo.nodo.estado.value)
                }
            }.apply { contentDescription = "usar_propio" },
        )

        cuerpo.addView(panelPropio)

        // la elección muestra el nodo elegido y no el anterior.
        fun mostrar(elegido: ModoNodo) {
            // Without an x39 config, the own-node panel is always shown and the x39 panel never
            // is.
            panelX39.visibility = if (elegido == ModoNodo.X39 && config != null) View.VISIBLE else View.GONE
            panelPropio.visibility = if (elegido == ModoNodo.PROPIO || config == null) View.VISIBLE else View.GONE
            // El estado guardado solo vale si es del mismo modo que el elegido.
            val activo = repo.nodo.config
            // The stored state is shown only when the active config matches the chosen mode: an
            // X39 tunnel matches the X39 choice, and any other tunnel matches PROPIO. Otherwise
            // the line turns grey and names the saved node as not yet tested.
            when {
                activo == null -> pintarEstado(estado, EstadoNodo.SinConfigurar)
                (activo.tunel == ModoTunel.X39) == (elegido == ModoNodo.X39) ->
                    pintarEstado(estado, repo.nodo.estado.value)
                else -> {
                    estado.setTextColor(Estilo.gris)
                    // Se describe el nodo que hay guardado.
                    estado.text = getString(R.string.x39w_nodo_sin_probar, textoPantalla(this, activo.descripcionNodo()))
                }
            }
        }
        grupo.setOnCheckedChangeListener { _, id ->
            mostrar(if (id == rX39.id) ModoNodo.X39 else ModoNodo.PROPIO)
        }
        // Sin nodo x39 para esta red se muestra el nodo propio, aunque se haya
        // guardado el modo x39.
        val mostrado = if (x39Disponible) ajustes.modoNodo else ModoNodo.PROPIO
        (if (mostrado == ModoNodo.X39) rX39 else rPropio).isChecked = true
        // This explicit call sets the panels for the initial mode; running it again after the
        // listener is harmless, because mostrar only sets visibility and the status text.
        mostrar(mostrado)
        // El panel x39 repite el estado.
        if (config != null) panelX39.addView(estadoEspejo(estado))

        // la red
        cuerpo.addView(Estilo.seccion(this, getString(R.string.x39w_nodo_red_seccion)))
        val redes = Redes.disponibles()
        val selector = Spinner(this)
        val nombresRed = redes.map { it.name.lowercase() }
        selector.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, nombresRed)
        // indexOf gives -1 when the current network is not among those available, and
        // coerceAtLeast(0) then selects the first entry.
        selector.setSelection(redes.indexOf(red).coerceAtLeast(0))
        // The network can be changed only while the repository reports no wallet; otherwise the
        // spinner is disabled, a note is shown and no listener is attached.
        selector.isEnabled = repo.estado() == WalletRepository.Estado.SIN_BILLETERA
        cuerpo.addView(selector)
        if (!selector.isEnabled) {
            cuerpo.addView(Estilo.texto(this, getString(R.string.x39w_nodo_red_fija, red.name.lowercase()), 12f, Estilo.tenue))
        } else {
            // La selección inicial también llega aquí: solo se actúa si cambia la red.
            selector.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    val nueva = redes[pos]
                    // The spinner reports its initial selection too; comparing with the network
                    // read at creation prevents a change-and-recreate on opening.
                    if (nueva == ajustes.red) return
                    repo.cambiarRed(nueva)
                    // recreate rebuilds the whole screen, so every view is built again from the
                    // settings for the new network.
                    recreate()
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }

        // la privacidad honesta, al pie.
        cuerpo.addView(Estilo.seccion(this, getString(R.string.x39w_nodo_privacidad_seccion)))
        cuerpo.addView(Estilo.texto(this, getString(R.string.x39w_frase_privacidad), 12f, Estilo.gris))

        setContentView(Estilo.envolver(this, cuerpo))
    }

    // ---- Estado del nodo ----

    /** un estado en la voz de la pantalla. */
    private fun pintarEstado(texto: TextView, estado: EstadoNodo) {
        // The colour comes from the sano flag alone, separately from the branch that picks the
        // text.
        texto.setTextColor(if (estado.sano) Estilo.ok else Estilo.aviso)
        texto.text = when (estado) {
            is EstadoNodo.SinConfigurar -> getString(R.string.x39w_nodo_estado_sin_configurar)
            is EstadoNodo.Conectando -> getString(R.string.x39w_nodo_estado_conectando)
            is EstadoNodo.Sano -> {
                buildString {
                    append(
                        getString(
                            R.string.x39w_nodo_estado_sano,
                            estado.info.versionServidor,
                            estado.info.red.name.lowercase(),
                            estado.info.altura.toString(),
                            estado.info.protocolo,
                            estado.info.latenciaMs.toString(),
                        ),
                    )
                    // Cómo se verificó la conexión: huella fijada, autoridad o
                    // TCP sin cifrar.
                    if (estado.info.huellaVista.isNotEmpty()) {
                        append(" ")
                        append(getString(R.string.x39w_nodo_estado_sano_huella))
                    } else if (estado.info.cifrado) {
                        append(" ")
                        append(getString(R.string.x39w_nodo_estado_sano_autoridad))
                    } else if (estado.sinCifrar) {
                        append(" ")
                        append(getString(R.string.x39w_nodo_estado_sano_tcp))
                    }
                }
            }
            is EstadoNodo.Caido -> getString(R.string.x39w_nodo_estado_caido, textoPantalla(this, estado.ultimoError))
            is EstadoNodo.RedIncorrecta -> getString(R.string.x39w_nodo_estado_otra_red, estado.detalle)
            is EstadoNodo.HuellaIncorrecta -> getString(R.string.x39w_nodo_estado_huella, estado.detalle)
        }
    }

    /** La configuración del nodo propio según lo tecleado. */
    private fun configPropio(
        campo: EditText, campoHuella: EditText, red: Red,
        casillaCert: CheckBox, ajustes: Ajustes,
        casillaProxy: CheckBox, campoProxy: EditText,
        c: Context,
    ): ConfigNodo {
        val servidorTecleado = campo.text.toString().trim()
        // Sin esquema se entiende ssl://.
        val servidor = if (servidorTecleado.isEmpty() || servidorTecleado.contains("://")) {
            servidorTecleado
        } else {
            "ssl://" + servidorTecleado
        }
        // En minúsculas y solo letras y dígitos, sin separadores.
        val huella = campoHuella.text.toString().trim().lowercase()
            .filter { it.isLetterOrDigit() }
            .let { if (casillaCert.isChecked && servidor.startsWith("ssl://")) it.ifEmpty { null } else null }
        // The name is the saved one, or the default label if that is blank. If the typed server
        // differs from the saved server, the default label is used anyway, so a paired name is not
        // attached to a different server.
        return ConfigNodo(
            red, servidor, huella, ModoTunel.NINGUNO,
            ajustes.nombreNodo.ifBlank { c.getString(R.string.x39w_nodo_mi_nodo) }
                .let { if (ajustes.servidor != servidor) c.getString(R.string.x39w_nodo_mi_nodo) else it },
            if (casillaProxy.isChecked) campoProxy.text.toString().trim() else null,
        )
    }

    /** config del destino propio, o null con el porqué en pantalla. */
    private suspend fun configListaOAviso(
        casillaCert: CheckBox, estado: TextView, c: AjustesActivity, campo: EditText,
        campoHuella: EditText, red: Red, ajustes: Ajustes,
        casillaProxy: CheckBox, campoProxy: EditText,
    ): ConfigNodo? {
        // The variable may be replaced by a copy that carries the fetched fingerprint.
        var config = configPropio(campo, campoHuella, red, casillaCert, ajustes, casillaProxy, campoProxy, c)
        // An invalid config is reported through aviso and stops here, before any fingerprint is
        // fetched.
        config.invalida()?.let { motivo -> aviso(textoPantalla(c, motivo)); return null }
        // Con la casilla marcada y sin huella tecleada, se lee la del servidor
        // y se rellena el campo.
        if (casillaCert.isChecked && config.cifrado() && config.huellaServidor == null) {
            estado.text = c.getString(R.string.x39w_nodo_leyendo_cert)
            estado.setTextColor(Estilo.gris)
            val huella = try {
                c.repo.huellaServidor(config.electrum, config.proxySocks5)
            } catch (e: Exception) {
                estado.setTextColor(Estilo.aviso)
                estado.text = c.getString(
                    R.string.x39w_nodo_no_leer_cert,
                    textoPantalla(c, mensajeLlano(e.message ?: e.javaClass.simpleName)),
                )
                return null
            }
            // Writing the fingerprint into the field means the next press uses it as typed instead
            // of fetching again. The notice shows its first and last eight characters.
            campoHuella.setText(huella)
            config = config.copy(huellaServidor = huella)
            aviso(c.getString(R.string.x39w_nodo_huella_leida, huella.take(8), huella.takeLast(8)))
        }
        return config
    }

    /** Botón de opción con su descripción. */
    private fun radio(texto: String, desc: String) =
        RadioButton(this).apply {
            text = texto
            textSize = 15f
            setTextColor(Estilo.claro)
            contentDescription = desc
            setPadding(
                Estilo.dp(this@AjustesActivity, 6),
                Estilo.dp(this@AjustesActivity, 10),
                0,
                Estilo.dp(this@AjustesActivity, 10),
            )
        }

    /** Casilla con su descripción. */
    private fun casilla(texto: String, marcada: Boolean, desc: String) =
        CheckBox(this).apply {
            text = texto
            textSize = 14f
            setTextColor(Estilo.claro)
            isChecked = marcada
            contentDescription = desc
            setPadding(
                Estilo.dp(this@AjustesActivity, 6),
                Estilo.dp(this@AjustesActivity, 8),
                0,
                Estilo.dp(this@AjustesActivity, 8),
            )
        }

    /** Espejo vivo de un estado: copia su texto cada vez que cambia. */
    private fun estadoEspejo(origen: TextView): TextView {
        // The mirror starts with the source's current text and copies it after each change;
        // changes flow one way only.
        val espejo = Estilo.texto(this, origen.text, 13f, Estilo.gris)
        origen.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    espejo.text = origen.text
                }
            },
        )
        return espejo
    }

    companion object {
        /** Servidor Electrum público de signet. */
        const val SERVIDOR_PUBLICO_SIGNET = "ssl://mempool.space:60602"
    }
}
