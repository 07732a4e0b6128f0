/*
 * Runs one chat screen whose whole layout is built in code from the contact key passed in the
 * launching Intent. onCreate looks the contact up and builds a header, a scrolling message list
 * and, only if the contact can receive messages, a composer. onResume must find the list already
 * built; it then registers the screen as the open room and as the listener of Mensajes and
 * Adjuntos, and onPause undoes each registration only while this screen still owns it. Text, files
 * and voice notes are handed to Mensajes or Adjuntos, and pintar then rebuilds the list from
 * Mensajes.conversacion. pintar also refills the map of progress labels and keeps a one-second
 * repaint loop alive while countdowns run.
 */
package io.livekit.android.sample

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import org.x39.bolsillo.Agenda
import org.x39.bolsillo.ApiCompat

/**
 * Una conversación: el historial con el estado de cada mensaje y su cuenta atrás de borrado,
 * el campo para escribir, los adjuntos (foto, vídeo, documento, nota de voz) y el temporizador
 * de borrado tras leer de este contacto. Mientras está abierta es la sala abierta de [Mensajes]
 * y escucha a [Mensajes] y a [Adjuntos].
 */
class X39ChatActivity : AppCompatActivity(), Mensajes.Oyente, Adjuntos.Oyente {

    /**
     * EXTRA_BH is the Intent key for the contact key, and LADO_MINI is the pixel width used both
     * to request and to lay out photo thumbnails.
     */
    companion object {
        const val EXTRA_BH = "bh"
        private const val LADO_MINI = 480

        /**
         * Starting an activity from a context that is not an Activity needs
         * FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
         */
        fun abrir(c: Context, bh: String) {
            val i = Intent(c, X39ChatActivity::class.java).putExtra(EXTRA_BH, bh)
            if (c !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            c.startActivity(i)
        }
    }

    private lateinit var bh: String
    private lateinit var contacto: Agenda.Contacto
    private lateinit var lista: LinearLayout
    private lateinit var desplazable: ScrollView
    /**
     * These stay null when the contact cannot receive messages, because the composer that creates
     * them is never built; enviarTexto returns early on a null field.
     */
    private var campo: EditText? = null
    private var botonNota: Button? = null
    /**
     * Maps an attachment id to the percentage label currently on screen. pintar clears the map and
     * adjunto refills it, so progreso callbacks reach only live views and ignore ids with no
     * visible bubble.
     */
    private val progreso = HashMap<String, TextView>()
    /**
     * A single Runnable instance lets removeCallbacks cancel the pending repaint before a new one
     * is posted, so at most one stays queued.
     */
    private val reloj = Handler(Looper.getMainLooper())
    private val repintar = Runnable { pintar() }

    /** La clase del adjunto que se está eligiendo. */
    private var claseElegida = Adjuntos.Clase.DOCUMENTO
    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity starts; a null Uri means the picker was cancelled.
     */
    private val elegir = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) adjuntar(uri, claseElegida)
    }
    /**
     * When permission is granted, recording starts immediately; a denial only shows a toast.
     */
    private val permisoMicro = registerForActivityResult(ActivityResultContracts.RequestPermission()) { si ->
        if (si) grabar() else toast(getString(R.string.x39_chat_sin_micro))
    }

    /**
     * A non-null grabadora means a recording is in progress, and alternarGrabacion uses it as the
     * toggle; nota is the cache file that recording writes into.
     */
    private var grabadora: MediaRecorder? = null
    private var nota: File? = null
    /**
     * sonandoId is the id of the note being played, and burbuja reads it to choose between the
     * play and stop labels.
     */
    private var reproductor: MediaPlayer? = null
    private var sonandoId: String? = null

    /**
     * Resolved lazily because the activity cannot resolve resources while it is being constructed.
     */
    private val fondo by lazy { ContextCompat.getColor(this, R.color.x39_background) }
    private val tarjeta by lazy { ContextCompat.getColor(this, R.color.x39_card) }
    private val rojo by lazy { ContextCompat.getColor(this, R.color.x39_red) }
    private val oro by lazy { ContextCompat.getColor(this, R.color.x39_gold) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before X39App.agenda is read below.
        X39App.asegurar(this)
        bh = intent.getStringExtra(EXTRA_BH) ?: ""
        // When no contact is found, the activity is finished and onCreate returns before lista is
        // assigned, which is the case onResume checks for.
        contacto = X39App.agenda.contacto(bh) ?: run {
            toast(getString(R.string.x39_chat_contacto_no_esta))
            finish()
            return
        }
        val raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(fondo)
        }
        raiz.addView(cabecera())
        if (!contacto.verificado) raiz.addView(texto(getString(R.string.x39_chat_aviso_sin_verificar), 13f, oro).apply {
            setPadding(24, 8, 24, 8)
        })
        lista = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(16, 16, 16, 16) }
        desplazable = ScrollView(this).apply { addView(lista) }
        // Width -1 (match parent) and height 0 with weight 1 give the scroll area all the height
        // left between the header and the composer.
        raiz.addView(desplazable, LinearLayout.LayoutParams(-1, 0, 1f))
        raiz.addView(if (contacto.puedeRecibirMensajes()) redactor() else
            texto(getString(R.string.x39_chat_vacio_sin_clave), 14f, oro).apply { setPadding(24, 24, 24, 24) })
        setContentView(raiz)
    }

    override fun onResume() {
        super.onResume()
        // Skips everything when onCreate ended early, since pintar would otherwise touch the
        // uninitialized lista.
        if (!::lista.isInitialized) return
        // Registers before marking messages read and repainting, so messages that arrived while
        // paused are counted as read and shown.
        Mensajes.salaAbierta = bh
        Mensajes.oyente = this
        Adjuntos.oyente = this
        Mensajes.marcarLeidos(bh)
        pintar()
    }

    override fun onPause() {
        // Each reference is cleared only if it still points at this screen, so a chat screen that
        // registered in between keeps its registration; the repaint loop and any playback stop as
        // well.
        if (Mensajes.salaAbierta == bh) Mensajes.salaAbierta = null
        if (Mensajes.oyente === this) Mensajes.oyente = null
        if (Adjuntos.oyente === this) Adjuntos.oyente = null
        reloj.removeCallbacks(repintar)
        pararNota()
        super.onPause()
    }

    override fun onDestroy() {
        // Releases a recorder still running, deletes its unsent file, and removes the temporary
        // copies that abrirFuera writes; runCatching absorbs exceptions from reset.
        grabadora?.let { runCatching { it.reset(); it.release() } }
        nota?.delete()
        File(cacheDir, "adjuntos").deleteRecursively()
        super.onDestroy()
    }

    // ── Oyentes ──

    override fun conversacionCambio(bh: String) {
        // Events for other conversations are ignored; messages arriving while this screen is open
        // are marked read immediately.
        if (bh != this.bh) return
        Mensajes.marcarLeidos(bh)
        pintar()
    }

    override fun progreso(e: Adjuntos.EnCurso) {
        if (e.bh != bh) return
        // Only updates the label registered by the last pintar, so there is no full repaint on
        // every progress step.
        progreso[e.id]?.text = "${e.porCiento} %"
    }

    // ── Vista ──

    private fun cabecera(): View = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(tarjeta)
        setPadding(24, 16, 24, 16)
        // The photo is added only when Fotos.de returns one, at 96×96 pixels.
        Fotos.de(bh)?.let { foto ->
            addView(ImageView(this@X39ChatActivity).apply { setImageBitmap(foto) }, LinearLayout.LayoutParams(96, 96))
        }
        addView(texto(contacto.nombre, 20f, rojo).apply {
            typeface = Typeface.DEFAULT_BOLD
            setPadding(16, 0, 0, 0)
        }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(boton(getString(R.string.x39_chat_borrar_mensajes)) { elegirBorrado() })
    }

    private fun redactor(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(tarjeta)
        setPadding(16, 8, 16, 8)
        val escribir = EditText(this@X39ChatActivity).apply {
            hint = getString(R.string.x39_chat_escribe)
            setTextColor(Color.WHITE)
            setHintTextColor(0xFF9A9AA0.toInt())
        }
        campo = escribir
        addView(escribir)
        addView(LinearLayout(this@X39ChatActivity).apply {
            addView(boton(getString(R.string.x39_chat_adjuntar)) { elegirAdjunto() })
            addView(boton(getString(R.string.x39_chat_grabar_nota)) { alternarGrabacion() }.also { botonNota = it })
            // Spacer with weight 1 that pushes the send button to the right edge.
            addView(View(this@X39ChatActivity), LinearLayout.LayoutParams(0, 1, 1f))
            addView(boton(getString(R.string.x39_enviar)) { enviarTexto() })
        })
    }

    /** Vuelve a dibujar la conversación; con cuentas atrás en marcha, lo repite cada segundo. */
    private fun pintar() {
        // Cancels any queued repaint first, so calls from listeners and buttons never stack
        // timers.
        reloj.removeCallbacks(repintar)
        lista.removeAllViews()
        progreso.clear()
        val mensajes = Mensajes.conversacion(bh)
        if (mensajes.isEmpty()) lista.addView(texto(getString(R.string.x39_chat_vacio), 14f, 0xFF9A9AA0.toInt()))
        for (m in mensajes) lista.addView(burbuja(m))
        // Posted so the scroll runs after the new children are laid out; before layout the full
        // height is not yet known.
        desplazable.post { desplazable.fullScroll(View.FOCUS_DOWN) }
        // The loop keeps going only while some message has venceEn() > 0; after a pass with none,
        // nothing is posted again.
        if (mensajes.any { it.venceEn() > 0 }) reloj.postDelayed(repintar, 1000)
    }

    private fun burbuja(m: Mensajes.Msg): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Your own messages get a different background and are aligned to the end.
        setBackgroundColor(if (m.mio) 0xFF2A1014.toInt() else tarjeta)
        setPadding(20, 12, 20, 12)
        layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
            gravity = if (m.mio) Gravity.END else Gravity.START
            setMargins(0, 6, 0, 6)
        }
        tag = m.id
        if (m.adjunto.isEmpty()) addView(texto(m.texto, 16f, Color.WHITE))
        else adjunto(this, m)
        val pie = ArrayList<String>()
        // Status appears only under your own messages, and RECIBIDO reuses the ENTREGADO label.
        if (m.mio) pie += getString(when (m.estado) {
            Mensajes.Estado.PENDIENTE -> R.string.x39_chat_estado_pendiente
            Mensajes.Estado.ENVIADO -> R.string.x39_chat_estado_enviado
            Mensajes.Estado.ENTREGADO -> R.string.x39_chat_estado_entregado
            Mensajes.Estado.CADUCADO -> R.string.x39_chat_estado_caducado
            Mensajes.Estado.RECIBIDO -> R.string.x39_chat_estado_entregado
        })
        cuentaAtras(m)?.let { pie += it }
        // Status and countdown are joined with " · "; the label is tagged "estado".
        if (pie.isNotEmpty()) addView(texto(pie.joinToString(" · "), 11f, 0xFF9A9AA0.toInt()).apply { tag = "estado" })
        setOnLongClickListener { opciones(m); true }
        setOnClickListener { if (m.adjunto.isNotEmpty()) abrirAdjunto(m) }
    }

    /** Lo que falta para que se borre un mensaje ya leído. */
    private fun cuentaAtras(m: Mensajes.Msg): String? {
        // venceEn is compared with the current time in seconds. For example, with 5400 s left the
        // hours branch gives 5400/3600 = 1, and with 90 s left the minutes branch gives 1. A
        // moment already past gives a negative s and takes the under-a-minute branch.
        val vence = m.venceEn()
        if (vence <= 0) return null
        val s = vence - System.currentTimeMillis() / 1000
        return when {
            s < 60 -> getString(R.string.x39_chat_caduca_menos_minuto)
            s < 3600 -> (s / 60).toInt().let { resources.getQuantityString(R.plurals.x39_chat_caduca_minutos, it, it) }
            s < 86_400 -> (s / 3600).toInt().let { resources.getQuantityString(R.plurals.x39_chat_caduca_horas, it, it) }
            else -> (s / 86_400).toInt().let { resources.getQuantityString(R.plurals.x39_chat_caduca_dias, it, it) }
        }
    }

    private fun adjunto(caja: LinearLayout, m: Mensajes.Msg) {
        // valueOf throws on an unknown name, so an unrecognized class falls back to DOCUMENTO.
        val clase = runCatching { Adjuntos.Clase.valueOf(m.adjClase) }.getOrDefault(Adjuntos.Clase.DOCUMENTO)
        // A thumbnail is only requested for photos, and no image is shown when miniatura returns
        // null.
        val mini = if (clase == Adjuntos.Clase.FOTO) Adjuntos.miniatura(m.adjunto, LADO_MINI) else null
        if (mini != null) caja.addView(ImageView(this).apply {
            setImageBitmap(mini)
            adjustViewBounds = true
            contentDescription = getString(R.string.x39_chat_ver_foto)
        }, LinearLayout.LayoutParams(LADO_MINI, -2))
        // A size of zero or less is shown as unknown.
        val tam = if (m.adjBytes > 0) Formatter.formatShortFileSize(this, m.adjBytes) else getString(R.string.x39_chat_tamano_desconocido)
        caja.addView(texto("${m.adjNombre} · $tam", 14f, Color.WHITE))
        // While a transfer runs, its percentage label is registered in progreso for live updates;
        // cancelling also repaints.
        val curso = Adjuntos.enCurso(m.adjunto)
        if (curso != null) caja.addView(LinearLayout(this).apply {
            addView(texto("${curso.porCiento} %", 12f, oro).also { progreso[m.adjunto] = it })
            addView(boton(getString(R.string.x39_cancelar)) {
                Adjuntos.cancelar(m.adjunto)
                pintar()
            })
        })
        // The play or stop button appears only for complete audio, and pintar refreshes its label
        // after the toggle.
        if (clase == Adjuntos.Clase.AUDIO && Adjuntos.completo(m.adjunto)) caja.addView(
            boton(getString(if (sonandoId == m.adjunto) R.string.x39_chat_parar else R.string.x39_chat_escuchar)) {
                if (sonandoId == m.adjunto) pararNota() else escuchar(m.adjunto)
                pintar()
            })
    }

    // ── Texto ──

    private fun enviarTexto() {
        val c = campo ?: return
        // Text that is empty after trimming is ignored.
        val t = c.text.toString().trim()
        if (t.isEmpty()) return
        // Checked again here because this method can be reached from the send button; the user
        // gets an explanatory dialog instead.
        if (!contacto.puedeRecibirMensajes()) {
            dialogo(getString(R.string.x39_chat_no_puedes_titulo), getString(R.string.x39_chat_no_puedes_texto))
            return
        }
        // The field is cleared before the text is handed to Mensajes.
        c.setText("")
        Mensajes.enviar(bh, t)
        pintar()
    }

    private fun opciones(m: Mensajes.Msg) {
        // Label and action pairs are kept together, so the tapped dialog index selects its action
        // directly.
        val acciones = ArrayList<Pair<String, () -> Unit>>()
        if (m.adjunto.isEmpty()) acciones += getString(android.R.string.copy) to {
            (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("x39", m.texto))
            toast(getString(R.string.x39_chat_copiado))
        }
        // Text can be resent to the same chat only for your own messages not yet marked ENTREGADO;
        // complete attachments are resent by choosing another contact instead.
        if (m.mio && m.adjunto.isEmpty() && m.estado != Mensajes.Estado.ENTREGADO) acciones += getString(R.string.x39_chat_reenviar) to {
            Mensajes.reenviar(bh, m.id)
            pintar()
        }
        if (m.adjunto.isNotEmpty() && Adjuntos.completo(m.adjunto)) acciones += getString(R.string.x39_chat_reenviar) to {
            elegirDestino(m)
        }
        // Deleting from this device is always offered.
        acciones += getString(R.string.x39_chat_borrar_aparato) to { Mensajes.borrar(bh, m.id); pintar() }
        AlertDialog.Builder(this)
            .setItems(acciones.map { it.first }.toTypedArray()) { _, i -> acciones[i].second() }
            .show()
    }

    private fun elegirBorrado() {
        // indexOf(actual) preselects the current setting; if the setting is not in the list it
        // yields -1 and no item is checked.
        val opciones = Mensajes.Borrado.values()
        val actual = Mensajes.borradoDe(bh)
        AlertDialog.Builder(this)
            .setTitle(R.string.x39_chat_borrar_mensajes)
            .setSingleChoiceItems(opciones.map { getString(it.opcion) }.toTypedArray(), opciones.indexOf(actual)) { d, i ->
                Mensajes.borradoDe(bh, opciones[i])
                toast(getString(opciones[i].frase))
                d.dismiss()
                pintar()
            }
            .show()
    }

    // ── Adjuntos ──

    private fun elegirAdjunto() {
        if (!contacto.puedeRecibirMensajes()) return
        val clases = listOf(
            Adjuntos.Clase.FOTO to R.string.x39_chat_adj_foto,
            Adjuntos.Clase.VIDEO to R.string.x39_chat_adj_video,
            Adjuntos.Clase.DOCUMENTO to R.string.x39_chat_adj_documento,
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.x39_chat_adjuntar)
            .setItems(clases.map { getString(it.second) }.toTypedArray()) { _, i ->
                claseElegida = clases[i].first
                // The MIME filter narrows the picker for photos and videos, while documents allow
                // any type.
                elegir.launch(when (claseElegida) {
                    Adjuntos.Clase.FOTO -> "image/*"
                    Adjuntos.Clase.VIDEO -> "video/*"
                    else -> "*/*"
                })
            }
            .show()
    }

    /** Un fichero elegido: sin metadatos salvo que se pida conservarlos, y luego a enviarlo. */
    fun adjuntar(uri: Uri, clase: Adjuntos.Clase) {
        // Classes that seLimpia rejects are sent with their metadata after a toast. The others ask
        // whether to strip metadata, keep it or cancel.
        if (!Adjuntos.seLimpia(clase)) {
            toast(getString(R.string.x39_chat_documento_metadatos))
            leerYEnviar(uri, clase, true)
            return
        }
        AlertDialog.Builder(this)
            .setMessage(if (clase == Adjuntos.Clase.VIDEO) R.string.x39_chat_aviso_video else R.string.x39_chat_enviando_limpio)
            .setPositiveButton(R.string.x39_chat_limpio) { _, _ -> leerYEnviar(uri, clase, false) }
            .setNeutralButton(R.string.x39_chat_enviar_metadatos) { _, _ -> leerYEnviar(uri, clase, true) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun leerYEnviar(uri: Uri, clase: Adjuntos.Clase, conservarMetadatos: Boolean) {
        if (clase == Adjuntos.Clase.VIDEO && !conservarMetadatos) toast(getString(R.string.x39_chat_limpiando_video))
        // Reading and cleaning run off the main thread, and the result returns through
        // runOnUiThread because toasts, dialogs and pintar touch views.
        Thread {
            val lectura = Adjuntos.leerLimpio(uri, clase, conservarMetadatos)
            runOnUiThread {
                when (lectura) {
                    is Adjuntos.Lectura.Fallo -> toast(lectura.motivo)
                    is Adjuntos.Lectura.Lista -> enviarDatos(Adjuntos.nombreDe(uri), Adjuntos.mimeDe(uri), lectura.datos, clase)
                }
            }
        }.start()
    }

    private fun enviarDatos(nombre: String, mime: String, datos: ByteArray, clase: Adjuntos.Clase) {
        // Anything over MAX_BYTES is stopped with a dialog before chunking or sending.
        if (datos.size > Adjuntos.MAX_BYTES) {
            dialogo(getString(R.string.x39_chat_demasiado_grande), getString(R.string.x39_chat_demasiado_grande_texto))
            return
        }
        // Tells the user the chunk count and the estimated traffic before sending.
        val trozos = Adjuntos.trozosDe(datos.size.toLong())
        val trafico = Formatter.formatShortFileSize(this, Adjuntos.traficoEstimado(datos.size.toLong()))
        toast(resources.getQuantityString(R.plurals.x39_chat_trozos, trozos, trozos) + " · " +
            resources.getQuantityString(R.plurals.x39_chat_trafico, trozos, trafico))
        // A non-null return from enviar is shown inside the x39_chat_no_enviar message; the list
        // is repainted either way.
        Adjuntos.enviar(bh, nombre, mime, datos, clase)?.let { toast(getString(R.string.x39_chat_no_enviar, it)) }
        pintar()
    }

    private fun reenviarAdjunto(m: Mensajes.Msg, bhDestino: String) {
        val clase = runCatching { Adjuntos.Clase.valueOf(m.adjClase) }.getOrDefault(Adjuntos.Clase.DOCUMENTO)
        // An empty MIME type is sent as application/octet-stream.
        Adjuntos.reenviar(bhDestino, m.adjunto, m.adjNombre, m.adjMime.ifEmpty { "application/octet-stream" }, clase)
            ?.let { toast(getString(R.string.x39_chat_no_reenviar, it)) }
    }

    private fun elegirDestino(m: Mensajes.Msg) {
        // Only contacts that can receive messages are offered as destinations.
        val destinos = X39App.agenda.todos().filter { it.puedeRecibirMensajes() }
        AlertDialog.Builder(this)
            .setTitle(R.string.x39_chat_reenviar)
            .setItems(destinos.map { it.nombre }.toTypedArray()) { _, i -> reenviarAdjunto(m, destinos[i].bh) }
            .show()
    }

    private fun abrirAdjunto(m: Mensajes.Msg) {
        // Taps on attachments that are not complete do nothing.
        if (!Adjuntos.completo(m.adjunto)) return
        when (runCatching { Adjuntos.Clase.valueOf(m.adjClase) }.getOrDefault(Adjuntos.Clase.DOCUMENTO)) {
            Adjuntos.Clase.FOTO -> visor(m)
            Adjuntos.Clase.AUDIO -> { if (sonandoId == m.adjunto) pararNota() else escuchar(m.adjunto); pintar() }
            else -> abrirFuera(m)
        }
    }

    /** La foto a tamaño completo, con la opción de guardarla en la galería. */
    private fun visor(m: Mensajes.Msg) {
        // If the image can no longer be loaded, a toast is shown and the viewer never opens.
        val imagen = Adjuntos.imagen(m.adjunto) ?: run { toast(getString(R.string.x39_visor_ya_no_esta)); return }
        AlertDialog.Builder(this)
            .setView(ImageView(this).apply { setImageBitmap(imagen); adjustViewBounds = true })
            .setPositiveButton(R.string.x39_visor_guardar_galeria) { _, _ ->
                AlertDialog.Builder(this)
                    .setTitle(R.string.x39_visor_guardar_titulo)
                    .setMessage(R.string.x39_visor_guardar_texto)
                    .setPositiveButton(R.string.x39_visor_guardar_galeria) { _, _ ->
                        val error = Adjuntos.guardarEnGaleria(m.adjunto, m.adjNombre, m.adjMime.ifEmpty { "image/jpeg" })
                        toast(error?.let { getString(R.string.x39_visor_no_guardar, it) } ?: getString(R.string.x39_visor_guardada))
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            .setNegativeButton(android.R.string.ok, null)
            .show()
    }

    /** Un vídeo o un documento se abre con la app del sistema, desde una copia temporal. */
    private fun abrirFuera(m: Mensajes.Msg) {
        val datos = Adjuntos.abrir(m.adjunto) ?: run { toast(getString(R.string.x39_visor_ya_no_esta)); return }
        // Copies go into cacheDir/adjuntos, which onDestroy deletes.
        val dir = File(cacheDir, "adjuntos").apply { mkdirs() }
        // Slashes become underscores, so "a/b.pdf" is written as "a_b.pdf" and cannot create a
        // subfolder; an empty name falls back to the attachment id.
        val f = File(dir, m.adjNombre.replace('/', '_').ifEmpty { m.adjunto })
        f.writeBytes(datos)
        // This authority must match a FileProvider declared for the app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.adjuntos", f)
        val ver = Intent(Intent.ACTION_VIEW).setDataAndType(uri, m.adjMime.ifEmpty { "application/octet-stream" })
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Any failure to start a viewer, such as no app handling the type, is shown as a toast.
        try { startActivity(ver) } catch (e: Exception) { toast(getString(R.string.x39_chat_error, e.message ?: "")) }
    }

    // ── Notas de voz ──

    private fun alternarGrabacion() {
        // Acts as a toggle: it stops a running recording, asks for the microphone when permission
        // is missing, and otherwise starts recording.
        if (grabadora != null) { terminarGrabacion(); return }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permisoMicro.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        grabar()
    }

    private fun grabar() {
        val f = File(cacheDir, "nota-${System.currentTimeMillis()}.m4a")
        // From API 31 the recorder is created through ApiCompat with the application context;
        // older versions use the deprecated constructor.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ApiCompat.newMediaRecorder(applicationContext)
                else @Suppress("DEPRECATION") MediaRecorder()
        try {
            // MediaRecorder requires this order (source, format, encoder, output file, prepare,
            // start); any other order throws IllegalStateException.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
        } catch (e: Exception) {
            // On failure the recorder is released and the fields are left unset, so the screen
            // stays in the not-recording state.
            r.release()
            toast(getString(R.string.x39_chat_no_grabar))
            return
        }
        grabadora = r
        nota = f
        botonNota?.text = getString(R.string.x39_chat_grabando)
    }

    /** Para la grabación y pregunta si se envía o se descarta. */
    private fun terminarGrabacion() {
        val r = grabadora ?: return
        // The field is cleared first, so the toggle returns to idle even if stop throws.
        grabadora = null
        botonNota?.text = getString(R.string.x39_chat_grabar_nota)
        // stop throws when no valid audio was captured, for example on an immediate stop; the file
        // is then not read.
        val ok = runCatching { r.stop() }.isSuccess
        r.release()
        val f = nota
        nota = null
        val datos = f?.takeIf { ok && it.exists() }?.readBytes()
        // The cache file is deleted in every case, and the bytes stay in memory until the user
        // decides.
        f?.delete()
        if (datos == null || datos.isEmpty()) { toast(getString(R.string.x39_chat_no_grabo)); return }
        AlertDialog.Builder(this)
            .setPositiveButton(R.string.x39_chat_enviar_nota) { _, _ ->
                enviarDatos("nota-${System.currentTimeMillis() / 1000}.m4a", "audio/mp4", datos, Adjuntos.Clase.AUDIO)
            }
            .setNegativeButton(R.string.x39_chat_descartar_nota) { _, _ -> toast(getString(R.string.x39_chat_nota_descartada)) }
            .show()
    }

    /** Reproduce una nota desde la memoria: el audio no se escribe en disco. */
    private fun escuchar(id: String) {
        // Any note already playing is stopped before the next one starts.
        pararNota()
        val datos = Adjuntos.abrir(id) ?: run { toast(getString(R.string.x39_chat_no_leer_grabacion)); return }
        val p = MediaPlayer()
        try {
            p.setDataSource(object : MediaDataSource() {
                // Copies at most what remains from posicion and returns -1 at the end. With 1000
                // bytes, posicion 900 and cuantos 256, n is 100; at posicion 1000 it returns -1.
                override fun readAt(posicion: Long, destino: ByteArray, desde: Int, cuantos: Int): Int {
                    if (posicion >= datos.size) return -1
                    val n = minOf(cuantos.toLong(), datos.size - posicion).toInt()
                    System.arraycopy(datos, posicion.toInt(), destino, desde, n)
                    return n
                }
                override fun getSize(): Long = datos.size.toLong()
                override fun close() {}
            })
            // When playback ends, the fields are reset and the list repaints, so the button shows
            // the listen label again.
            p.setOnCompletionListener { pararNota(); pintar() }
            p.prepare()
            p.start()
        } catch (e: Exception) {
            p.release()
            toast(getString(R.string.x39_chat_no_reproducir))
            return
        }
        // The fields are set only after start succeeds, so a failed start leaves nothing marked as
        // playing.
        reproductor = p
        sonandoId = id
    }

    private fun pararNota() {
        // stop can throw depending on the player's state, so it is wrapped, and release always
        // follows.
        reproductor?.let { runCatching { it.stop() }; it.release() }
        reproductor = null
        sonandoId = null
    }

    // ── Ayudas ──

    private fun texto(t: String, tam: Float, color: Int) = TextView(this).apply {
        text = t
        textSize = tam
        setTextColor(color)
    }

    private fun boton(t: String, accion: () -> Unit) = Button(this).apply {
        text = t
        isAllCaps = false
        setTextColor(Color.WHITE)
        setBackgroundColor(rojo)
        setOnClickListener { accion() }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(6, 6, 6, 6)
        }
    }

    private fun dialogo(titulo: String, mensaje: String) =
        AlertDialog.Builder(this).setTitle(titulo).setMessage(mensaje).setPositiveButton(android.R.string.ok, null).show()

    private fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()
}
