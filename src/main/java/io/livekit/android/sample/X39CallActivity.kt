package io.livekit.android.sample

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import org.x39.bolsillo.Agenda
import org.x39.bolsillo.Llamada
import org.x39.bolsillo.NucleoLlamadas
import org.x39.bolsillo.Mensajeria
import org.x39.bolsillo.X39Core

/**
 * La pantalla principal, por pestañas ([Pestana]): contactos, la llamada, las conversaciones,
 * la billetera y los ajustes. Arranca el servicio y el motor y, mientras está delante, es el
 * [BusUi.Oyente]. Los `…Accion` son sus manejadores de pulsación.
 */
class X39CallActivity : AppCompatActivity(), BusUi.Oyente {

    companion object {
        private const val LADO_QR = 720
        private const val PASO_PARTES_MS = 900L

        /** Pinta en [qr] la identidad entera o solo la clave de cifrado; si no cabe en un código,
         *  la reparte con [QrPartes] y va pasando las partes. */
        fun pintarQr(mostrandoFirma: Ref.BooleanRef, qr: ImageView, activity: X39CallActivity, pie: TextView, miKem: ByteArray) {
            val texto = if (mostrandoFirma.element) Mensajeria.identidadTexto(miKem, X39App.identidad.sigPk)
                        else Mensajeria.claveCifradoTexto(miKem)
            val piePropio = activity.getString(
                if (mostrandoFirma.element) R.string.x39_identidad_qr_firma_pie else R.string.x39_identidad_qr_cifrar_pie)
            qr.contentDescription = activity.getString(
                if (mostrandoFirma.element) R.string.x39_identidad_qr_firma_desc else R.string.x39_identidad_qr_cifrar_desc)
            activity.pasoQr?.let { activity.reloj.removeCallbacks(it) }
            activity.pasoQr = null
            val entero = runCatching { X39Core.qrMatrix(texto.toByteArray(Charsets.UTF_8)) }.getOrNull()
            if (entero != null) {
                qr.setImageBitmap(mapaDeBits(entero))
                qr.tag = texto
                pie.text = piePropio
                return
            }
            val partes = QrPartes.trocear(texto)
            var i = 0
            val paso = object : Runnable {
                override fun run() {
                    qr.setImageBitmap(mapaDeBits(X39Core.qrMatrix(partes[i].toByteArray(Charsets.ISO_8859_1))))
                    qr.tag = partes[i]
                    pie.text = piePropio + "\n" + activity.getString(R.string.x39_qr_parte_de, i + 1, partes.size)
                    i = (i + 1) % partes.size
                    activity.reloj.postDelayed(this, PASO_PARTES_MS)
                }
            }
            activity.pasoQr = paso
            paso.run()
        }

        /** Los módulos del QR, con su margen blanco de cuatro módulos. */
        private fun mapaDeBits(modulos: ByteArray): Bitmap {
            val n = Math.round(Math.sqrt(modulos.size.toDouble())).toInt()
            val escala = maxOf(1, LADO_QR / (n + 8))
            val lado = (n + 8) * escala
            val px = IntArray(lado * lado) { Color.WHITE }
            for (y in 0 until n) for (x in 0 until n) if (modulos[y * n + x].toInt() == 1)
                for (dy in 0 until escala) for (dx in 0 until escala)
                    px[((y + 4) * escala + dy) * lado + (x + 4) * escala + dx] = Color.BLACK
            return Bitmap.createBitmap(px, lado, lado, Bitmap.Config.ARGB_8888)
        }
    }

    var pestana: Pestana = Pestana.CONTACTOS

    /** Qué flujo pidió el escáner: null para un contacto nuevo, o el contacto al que se le pone la clave. */
    private var escaneoPara: Agenda.Contacto? = null
    private var campoIdentidad: EditText? = null
    val escaner: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r -> escaneado(r.resultCode, r.data) }

    private var pendienteConPermisos: (() -> Unit)? = null
    private val permisos = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { dados ->
        val accion = pendienteConPermisos
        pendienteConPermisos = null
        if (dados.values.all { it }) accion?.invoke() else toast(getString(R.string.x39_sin_micro_camara))
    }

    internal val reloj = Handler(Looper.getMainLooper())
    internal var pasoQr: Runnable? = null
    private var dialogo: AlertDialog? = null
    private lateinit var contenido: FrameLayout
    private lateinit var estado: TextView
    private val pestanas = HashMap<Pestana, Button>()
    private var llamandoA: String? = null
    private var conVideoLlamada = false
    private var sasLlamada = ""
    private var colgueYo = false
    private var finLlamada: String? = null
    /** La sala de LiveKit de la llamada en curso. */
    var sala: Room? = null
        private set

    private val fondo by lazy { ContextCompat.getColor(this, R.color.x39_background) }
    private val tarjeta by lazy { ContextCompat.getColor(this, R.color.x39_card) }
    private val rojo by lazy { ContextCompat.getColor(this, R.color.x39_red) }
    private val oro by lazy { ContextCompat.getColor(this, R.color.x39_gold) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ServicioX39.arrancar(this)
        X39App.asegurar(this)
        val raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(fondo)
        }
        estado = texto("", 12f, oro).apply { setPadding(24, 12, 24, 12) }
        raiz.addView(estado)
        contenido = FrameLayout(this)
        raiz.addView(contenido, LinearLayout.LayoutParams(-1, 0, 1f))
        val barra = LinearLayout(this).apply { setBackgroundColor(tarjeta) }
        listOf(
            Pestana.CONTACTOS to R.string.x39_nav_contactos,
            Pestana.LLAMAR to R.string.x39_llamar,
            Pestana.MENSAJES to R.string.x39_nav_mensajes,
            Pestana.BILLETERA to R.string.x39_nav_billetera,
            Pestana.AJUSTES to R.string.x39_nav_ajustes,
        ).forEach { (p, nombre) ->
            val b = Button(this).apply {
                text = getString(nombre)
                isAllCaps = false
                textSize = 12f
                setBackgroundColor(Color.TRANSPARENT)
                setOnClickListener { pestana = p; pintar(marco()) }
            }
            pestanas[p] = b
            barra.addView(b, LinearLayout.LayoutParams(0, -2, 1f))
        }
        raiz.addView(barra)
        setContentView(raiz)
    }

    override fun onResume() {
        super.onResume()
        BusUi.oyente = this
        TunelX39.oyente = TunelX39.Oyente { runOnUiThread { if (pestana == Pestana.AJUSTES) pintar(marco()) } }
        enLinea(BusUi.enLinea)
        pintar(marco())
    }

    override fun onPause() {
        TunelX39.oyente = null
        pasoQr?.let { reloj.removeCallbacks(it) }
        super.onPause()
    }

    override fun onDestroy() {
        if (BusUi.oyente === this) BusUi.oyente = null
        super.onDestroy()
    }

    fun toast(texto: String) {
        Toast.makeText(this, texto, Toast.LENGTH_LONG).show()
    }

    /** La vista de la pestaña actual. */
    fun marco(): View = when (pestana) {
        Pestana.CONTACTOS -> contactos()
        Pestana.LLAMAR -> llamada()
        Pestana.MENSAJES -> conversaciones()
        Pestana.BILLETERA -> billetera()
        Pestana.AJUSTES -> ajustes()
    }

    fun pintar(v: View) {
        contenido.removeAllViews()
        contenido.addView(ScrollView(this).apply { addView(v) })
        pestanas.forEach { (p, b) -> b.setTextColor(if (p == pestana) rojo else Color.WHITE) }
    }

    // ── CONTACTOS ──

    private fun contactos(): View = columna().apply {
        addView(titulo(getString(R.string.x39_contactos_titulo)))
        addView(boton(getString(R.string.x39_contactos_mi_identidad), PantallaIdentidadAccion(this@X39CallActivity)))
        val nombre = campo(getString(R.string.x39_nombre_persona_hint))
        val clave = campo(getString(R.string.x39_identidad_pega_hint)).apply { maxLines = 3 }
        campoIdentidad = clave
        addView(nombre)
        addView(clave)
        addView(fila().apply {
            addView(boton(getString(R.string.x39_identidad_escanear)) { escaneoPara = null; AbrirEscanerIdentidadAccion(this@X39CallActivity)() })
            addView(boton(getString(R.string.x39_guardar_contacto), GuardarIdentidadAccion(nombre, clave, this@X39CallActivity)))
        })
        val todos = X39App.agenda.todos()
        if (todos.isEmpty()) addView(texto(getString(R.string.x39_contactos_vacio), 14f, Color.LTGRAY))
        for (c in todos) addView(filaContacto(c))
    }

    private fun filaContacto(c: Agenda.Contacto): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(tarjeta)
        setPadding(20, 16, 20, 16)
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 8, 0, 8) }
        tag = c.bh
        addView(fila().apply {
            gravity = Gravity.CENTER_VERTICAL
            Fotos.de(c.bh)?.let { addView(ImageView(this@X39CallActivity).apply { setImageBitmap(it) }, LinearLayout.LayoutParams(96, 96)) }
            addView(texto(c.nombre, 18f, Color.WHITE).apply {
                typeface = Typeface.DEFAULT_BOLD
                setPadding(16, 0, 16, 0)
                setOnClickListener { LlamadaFilaAccion(this@X39CallActivity, c)() }
            })
            addView(texto(getString(when {
                c.verificado -> R.string.x39_contacto_verificado
                c.kemPk == null -> R.string.x39_contacto_pendiente
                else -> R.string.x39_contacto_sin_verificar
            }), 12f, if (c.verificado) oro else Color.LTGRAY))
        })
        addView(fila().apply {
            addView(boton(getString(R.string.x39_llamar), LlamadaConPermisosAccion(this@X39CallActivity, c)))
            addView(boton(getString(R.string.x39_videollamada), LlamadaVideoConPermisosAccion(this@X39CallActivity, c)))
            addView(boton(getString(R.string.x39_menu_mensaje), AbrirChatAccion(this@X39CallActivity, c)))
        })
        addView(fila().apply {
            if (c.kemPk == null) addView(boton(getString(R.string.x39_menu_cifrar), CifrarContactoMenuAccion(this@X39CallActivity, c)))
            else addView(boton(getString(R.string.x39_contacto_huella)) { confirmarHuellas(c) })
            addView(boton(getString(R.string.x39_menu_borrar_contacto), ConfirmarBorradoAccion(this@X39CallActivity, c)))
        })
    }

    /** ¿Son estas claves las de este teléfono? */
    fun esPropia(sigPk: ByteArray, kemPk: ByteArray? = null): Boolean =
        sigPk.contentEquals(X39App.identidad.sigPk) || (kemPk != null && kemPk.contentEquals(Boveda.clavesKem(this).first))

    /** Comparar las huellas en voz alta o en persona: la tuya y la suya. */
    fun confirmarHuellas(c: Agenda.Contacto) {
        val miKem = Boveda.clavesKem(this).first
        val cuerpo = columna().apply {
            addView(texto(getString(R.string.x39_huellas_texto), 14f, Color.WHITE))
            addView(texto(getString(R.string.x39_huellas_la_tuya), 12f, oro))
            addView(texto(huella(X39App.identidad.sigPk, miKem), 16f, Color.WHITE).apply { typeface = Typeface.MONOSPACE })
            addView(texto(getString(R.string.x39_huellas_la_de, c.nombre), 12f, oro))
            addView(texto(if (c.kemPk == null) getString(R.string.x39_huellas_sin_clave) else huella(c.sigPk, c.kemPk),
                16f, Color.WHITE).apply { typeface = Typeface.MONOSPACE })
            addView(texto(getString(R.string.x39_huellas_pie), 12f, Color.LTGRAY))
        }
        dialogo?.dismiss()
        dialogo = AlertDialog.Builder(this)
            .setTitle(R.string.x39_huellas_titulo)
            .setView(cuerpo)
            .setPositiveButton(R.string.x39_huellas_coinciden) { _, _ -> VerificarContactoAccion(c, this)() }
            .setNegativeButton(R.string.x39_huellas_no_coinciden) { _, _ -> ComprobarVerificadoAccion(c, this)() }
            .show()
    }

    /** La huella en grupos de cuatro cifras. */
    private fun huella(sigPk: ByteArray, kemPk: ByteArray): String =
        HuellaGruposFormato(Mensajeria.huellaIdentidad(sigPk, kemPk).chunked(4)).toString()

    fun trasComparar() {
        dialogo?.dismiss()
        dialogo = null
        pintar(marco())
    }

    /**
     * Pone a [bh] la clave de cifrado de un texto `X39PK1:` o `X39ID1:` pegado o escaneado
     * ([escaneado]); la de firma de un `X39ID1:` tiene que ser la suya. True si se guardó.
     */
    fun aplicarIdentidad(bh: String, texto: String, escaneado: Boolean): Boolean {
        val c = X39App.agenda.contacto(bh) ?: return false
        val kem = try {
            when {
                texto.startsWith("X39PK1:") -> Mensajeria.claveCifradoDeTexto(texto)
                texto.startsWith("X39ID1:") -> {
                    val b = Mensajeria.identidadDeTexto(texto)
                    if (!b.copyOfRange(Mensajeria.KEM_PK, b.size).contentEquals(c.sigPk)) {
                        toast(getString(R.string.x39_identidad_no_coincide))
                        return false
                    }
                    b.copyOfRange(0, Mensajeria.KEM_PK)
                }
                else -> throw IllegalArgumentException("sin prefijo")
            }
        } catch (e: Exception) {
            toast(getString(R.string.x39_identidad_no_valida))
            return false
        }
        if (esPropia(c.sigPk, kem)) { toast(getString(R.string.x39_identidad_propia)); return false }
        X39App.agenda.guardar(c.nombre, c.sigPk, kem)
        if (escaneado) toast(getString(R.string.x39_identidad_leida))
        pintar(marco())
        return true
    }

    /** Poner la clave de cifrado a un contacto que solo tiene la de firma: pegada o escaneada. */
    fun cifrarContacto(c: Agenda.Contacto) {
        val campo = campo(getString(R.string.x39_cifrar_hint))
        dialogo?.dismiss()
        dialogo = AlertDialog.Builder(this)
            .setTitle(R.string.x39_cifrar_titulo)
            .setMessage(R.string.x39_cifrar_texto)
            .setView(campo)
            .setPositiveButton(R.string.x39_cifrar_guardar) { _, _ -> CifrarContactoAccion(campo, this, c)() }
            .setNeutralButton(R.string.x39_cifrar_escanear) { _, _ -> escaneoPara = c; AbrirEscanerCifrarAccion(this)() }
            .setNegativeButton(R.string.x39_cancelar, null)
            .show()
    }

    /** Lo que devuelve el escáner, al flujo que lo pidió. */
    private fun escaneado(resultado: Int, datos: Intent?) {
        val para = escaneoPara
        escaneoPara = null
        if (resultado != Activity.RESULT_OK || datos == null) return
        if (datos.getStringExtra(EscanerQr.RESULTADO_ERROR) == "mezcla") {
            AlertDialog.Builder(this).setTitle(R.string.x39_qr_mezcla_titulo).setMessage(R.string.x39_qr_mezcla_texto)
                .setPositiveButton(R.string.x39_entendido, null).show()
            return
        }
        val texto = datos.getStringExtra(EscanerQr.RESULTADO_TEXTO)
        val pk = datos.getByteArrayExtra(EscanerQr.RESULTADO_PK)
        if (para != null) {
            if (texto == null) { toast(getString(R.string.x39_no_es_identidad)); return }
            if (aplicarIdentidad(para.bh, texto, true)) X39App.agenda.contacto(para.bh)?.let { confirmarHuellas(it) }
            return
        }
        pestana = Pestana.CONTACTOS
        pintar(marco())
        campoIdentidad?.setText(texto ?: Base64.encodeToString(pk ?: return, Base64.NO_WRAP))
        toast(getString(R.string.x39_identidad_leida))
    }

    fun confirmarBorrado(c: Agenda.Contacto) {
        AlertDialog.Builder(this)
            .setTitle(R.string.x39_borrar_contacto_titulo)
            .setMessage(getString(R.string.x39_borrar_contacto_texto, c.nombre))
            .setPositiveButton(R.string.x39_borrar) { _, _ ->
                Mensajes.conversacion(c.bh).forEach { Mensajes.borrar(c.bh, it.id) }
                Fotos.borrarDe(c.bh)
                X39App.agenda.borrar(c.bh)
                toast(getString(R.string.x39_contacto_borrado))
                pintar(marco())
            }
            .setNegativeButton(R.string.x39_cancelar, null)
            .show()
    }

    /** La identidad propia: su huella y su QR, que alterna entre la identidad y la clave sola. */
    fun pantallaIdentidad() {
        val miKem = Boveda.clavesKem(this).first
        val mostrandoFirma = Ref.BooleanRef().apply { element = true }
        val qr = ImageView(this).apply { adjustViewBounds = true }
        val pie = texto("", 12f, Color.LTGRAY)
        val cuerpo = columna().apply {
            addView(texto(getString(R.string.x39_identidad_tu_huella), 12f, oro))
            addView(texto(huella(X39App.identidad.sigPk, miKem), 16f, Color.WHITE).apply { typeface = Typeface.MONOSPACE })
            addView(qr, LinearLayout.LayoutParams(-1, -2))
            addView(pie)
            addView(fila().apply {
                addView(boton(getString(R.string.x39_qr_solo_cifrar), AlternarFirmaAccion(mostrandoFirma, qr, this@X39CallActivity, pie, miKem)))
                addView(boton(getString(R.string.x39_identidad_copiar)) {
                    val texto = Mensajeria.identidadTexto(miKem, X39App.identidad.sigPk)
                    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("x39", texto))
                    toast(getString(R.string.x39_identidad_copiada))
                })
            })
        }
        pintarQr(mostrandoFirma, qr, this, pie, miKem)
        dialogo?.dismiss()
        dialogo = AlertDialog.Builder(this)
            .setTitle(R.string.x39_qr_propio)
            .setView(ScrollView(this).apply { addView(cuerpo) })
            .setPositiveButton(R.string.x39_cerrar, null)
            .setOnDismissListener { pasoQr?.let { reloj.removeCallbacks(it) } }
            .show()
    }

    // ── LLAMAR ──

    /** Pide el micrófono (y la cámara para vídeo) y, concedidos, hace [accion]. */
    fun conPermisos(accion: () -> Unit) {
        val pedir = mutableListOf(Manifest.permission.RECORD_AUDIO)
        if (accion is LlamadaVideoAccion) pedir += Manifest.permission.CAMERA
        if (pedir.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            accion()
            return
        }
        pendienteConPermisos = accion
        permisos.launch(pedir.toTypedArray())
    }

    fun iniciarLlamada(bh: String, nombre: String, conVideo: Boolean) {
        llamandoA = nombre
        conVideoLlamada = conVideo
        colgueYo = false
        finLlamada = null
        X39App.nucleo.llamar(bh, conVideo)
        pestana = Pestana.LLAMAR
        pintar(marco())
    }

    /** La llamada: llamando, en la sala (con las palabras a comparar) o cómo acabó. */
    private fun llamada(): View = columna().apply {
        gravity = Gravity.CENTER_HORIZONTAL
        val s = sala
        val a = llamandoA
        when {
            s != null && a != null -> {
                addView(titulo(a))
                addView(texto(getString(if (conVideoLlamada) R.string.x39_videollamada_cifrada_e2e else R.string.x39_llamada_cifrada_e2e), 14f, oro))
                addView(texto(getString(R.string.x39_llamada_comprueba_palabras, sasLlamada), 18f, Color.WHITE).apply {
                    typeface = Typeface.DEFAULT_BOLD
                    setPadding(0, 24, 0, 24)
                })
                addView(texto(getString(if (TunelX39.arriba()) R.string.x39_llamada_pie_tunel else R.string.x39_llamada_pie_sin_tunel), 12f, Color.LTGRAY))
                addView(fila().apply {
                    val yo = s.localParticipant
                    addView(boton(getString(if (yo.isMicrophoneEnabled) R.string.x39_llamada_silenciar_mic else R.string.x39_llamada_encender_mic)) {
                        yo.setMicrophoneEnabled(!yo.isMicrophoneEnabled)
                        pintar(marco())
                    })
                    if (conVideoLlamada) addView(boton(getString(if (yo.isCameraEnabled) R.string.x39_llamada_apagar_camara else R.string.x39_llamada_encender_camara)) {
                        yo.setCameraEnabled(!yo.isCameraEnabled)
                        pintar(marco())
                    })
                })
                addView(boton(getString(R.string.x39_colgar)) { colgar() })
            }
            a != null -> {
                addView(titulo(getString(R.string.x39_llamando_a, a)))
                addView(texto(getString(R.string.x39_llamada_acordando), 14f, Color.LTGRAY))
                addView(boton(getString(R.string.x39_colgar)) { colgar() })
            }
            else -> {
                addView(titulo(getString(R.string.x39_llamar)))
                finLlamada?.let { addView(texto(it, 16f, Color.WHITE)) }
            }
        }
    }

    private fun colgar() {
        colgueYo = true
        X39App.nucleo.colgar()
    }

    /** Hora de LiveKit: a la sala del token, con la clave compartida, micrófono y, si es vídeo, cámara. */
    private fun entrarEnSala(claveBase64: String, token: String, conVideo: Boolean) {
        val s = LiveKit.create(this)
        try {
            s.setE2EESharedKey(claveBase64)
            s.connect(Config.urlLiveKit(this), token)
        } catch (e: Exception) {
            toast(getString(R.string.x39_llamada_no_conectar))
            colgar()
            return
        }
        s.localParticipant.setMicrophoneEnabled(true)
        s.localParticipant.setCameraEnabled(conVideo)
        sala = s
    }

    // ── MENSAJES ──

    private fun conversaciones(): View = columna().apply {
        addView(titulo(getString(R.string.x39_conversaciones_titulo)))
        val todas = Mensajes.conversaciones()
        if (todas.isEmpty()) {
            addView(texto(getString(R.string.x39_conversaciones_vacio_titulo), 16f, Color.WHITE))
            addView(texto(getString(R.string.x39_conversaciones_vacio_texto), 14f, Color.LTGRAY))
            addView(boton(getString(R.string.x39_conversaciones_ir_contactos)) { pestana = Pestana.CONTACTOS; pintar(marco()) })
        }
        for (r in todas) addView(LinearLayout(this@X39CallActivity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(tarjeta)
            setPadding(20, 16, 20, 16)
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 8, 0, 8) }
            tag = r.bh
            addView(texto(if (r.sinLeer > 0) "${r.nombre} (${r.sinLeer})" else r.nombre, 17f, Color.WHITE).apply {
                typeface = Typeface.DEFAULT_BOLD
            })
            addView(texto(if (r.ultimoMio) getString(R.string.x39_conversacion_ultimo_mio, r.ultimo) else r.ultimo,
                14f, Color.LTGRAY).apply { maxLines = 2 })
            setOnClickListener { X39ChatActivity.abrir(this@X39CallActivity, r.bh) }
        })
    }

    // ── BILLETERA ──

    /** Lo último leído del nodo, o por qué no se pudo. */
    private var estadoNodo: EstadoMiNodo? = null
    private var errorNodo: String? = null
    private var leyendoNodo = false
    private val desbloqueo = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) {
            IdentidadDispositivoMiNodo.registrarDesbloqueoExitoso()
            leerNodo()
        }
    }

    private fun billetera(): View = columna().apply {
        addView(titulo(getString(R.string.x39_billetera_titulo)))
        addView(boton(getString(R.string.x39_billetera_abrir)) {
            startActivity(Intent(this@X39CallActivity, x39.wallet.android.BilleteraActivity::class.java))
        })
        addView(seccion(getString(R.string.x39_billetera_panel_pi5)))
        addView(texto(getString(R.string.x39_ajustes_nodo_bitcoin), 14f, Color.WHITE))
        val url = campo("http://127.0.0.1:8000").apply { setText(Config.urlNodo(this@X39CallActivity)) }
        val token = campo(getString(R.string.x39_editor_pin_hint)).apply { setText(Config.tokenNodo(this@X39CallActivity)) }
        addView(url)
        addView(token)
        addView(boton(getString(R.string.x39_guardar)) {
            Config.guardarNodo(this@X39CallActivity, url.text.toString(), token.text.toString())
            estadoNodo = null
            errorNodo = null
            pintar(marco())
        })
        addView(texto(getString(R.string.x39_ajustes_nodo_bitcoin_sub,
            IdentidadDispositivoMiNodo.deviceId(), IdentidadDispositivoMiNodo.clavePublicaBase64()), 11f, Color.LTGRAY)
            .apply { setTextIsSelectable(true) })
        if (!IdentidadDispositivoMiNodo.sesionDesbloqueada()) {
            estadoNodo = null
            addView(boton(getString(R.string.x39_candado_desc)) { desbloquear() })
            return@apply
        }
        addView(fila().apply {
            addView(boton(getString(R.string.x39_billetera_ruta)) { leerNodo() })
            addView(boton(getString(R.string.x39_cerrar)) { IdentidadDispositivoMiNodo.bloquearSesion(); pintar(marco()) })
        })
        if (leyendoNodo) addView(texto(getString(R.string.x39_conectando), 13f, oro))
        errorNodo?.let { addView(texto(it, 13f, rojo).apply { tag = "error_nodo" }) }
        estadoNodo?.let { e -> lineasNodo(e).forEach { addView(texto(it, 14f, Color.WHITE)) } }
    }

    /** Primero el PIN, el patrón o la huella del teléfono; sin ellos, el panel no se abre. */
    private fun desbloquear() {
        if (!IdentidadDispositivoMiNodo.dispositivoTienePinOBiometria(this)) {
            toast(getString(R.string.x39_seguridad_nodo_ninguno))
            return
        }
        val guardia = getSystemService(Context.KEYGUARD_SERVICE) as android.app.KeyguardManager
        @Suppress("DEPRECATION")
        val pedir = guardia.createConfirmDeviceCredentialIntent(getString(R.string.x39_billetera_panel_pi5), getString(R.string.x39_seguridad_nodo_frase))
        if (pedir == null) { IdentidadDispositivoMiNodo.registrarDesbloqueoExitoso(); leerNodo() } else desbloqueo.launch(pedir)
    }

    private fun leerNodo() {
        if (!IdentidadDispositivoMiNodo.sesionDesbloqueada()) { pintar(marco()); return }
        leyendoNodo = true
        pintar(marco())
        val url = Config.urlNodo(this)
        val token = Config.tokenNodo(this)
        lifecycleScope.launch {
            try {
                estadoNodo = TelemetriaPi5.consultarEstado(token.ifEmpty { null }, url.ifEmpty { null })
                errorNodo = null
            } catch (e: Exception) {
                errorNodo = e.message ?: e.javaClass.simpleName
            }
            leyendoNodo = false
            if (pestana == Pestana.BILLETERA) pintar(marco())
        }
    }

    private fun lineasNodo(e: EstadoMiNodo): List<String> = listOf(
        "${e.viaConexion} · ${e.ipRespondio}",
        "${e.chain} · bloques ${e.blocks} · cabeceras ${e.headers}" + (if (e.sincronizado == true) " · sincronizado" else ""),
        "pares ${e.paresTotales} (${e.paresIn} entrantes, ${e.paresOut} salientes) · electrs ${e.electrsActivo}",
        "pool ${e.poolStatus} · ${e.workers} mineros · ${e.hr1m} (1 min) · ${e.hr1d} (1 día)",
        "bloques ganados ${e.bloquesGanadosConfirmados} · premio ${e.premioPotencialTotalSats} sats",
        (e.tempPiCelsius?.let { "temperatura %.1f °C".format(it) } ?: "temperatura —") +
            " · datos de hace ${e.edadTelemetriaSeg} s" + (if (e.telemetriaDesactualizada) " (desactualizados)" else ""),
        "saldo ${e.saldoConfirmadoMaduroSats} sats · inmaduro ${e.saldoInmaduroCoinbaseSats} · pendiente ${e.saldoPendienteSats}",
    ) + e.movimientos.map { "${it.categoria} ${it.montoSats} sats · ${it.estadoMadurez} · ${it.txidCorto}" }

    // ── AJUSTES ──

    private val elegirFoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        val error = Fotos.ponerMia(uri)
        if (error != null) { toast(error); return@registerForActivityResult }
        Fotos.repartir()
        val n = Fotos.cuantosVerificados()
        toast(if (n == 0) getString(R.string.x39_foto_reparto_nadie) else resources.getQuantityString(R.plurals.x39_foto_reparto, n, n))
        pintar(marco())
    }
    private val elegirConf = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        val texto = runCatching { contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) } }.getOrNull()
            ?: run { toast(getString(R.string.x39_conf_ilegible)); return@registerForActivityResult }
        toast(TunelX39.importarConf(texto) ?: getString(R.string.x39_conf_importada))
        pintar(marco())
    }
    /** The system's VPN consent; with or without it, the tunnel goes on and says where it stands. */
    private val consentimientoVpn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        TunelX39.encender(X39App.nucleo)
    }

    private fun ajustes(): View = columna().apply {
        addView(titulo(getString(R.string.x39_nav_ajustes)))

        addView(seccion(getString(R.string.x39_ajustes_identidad_red)))
        addView(opcion(getString(R.string.x39_ajustes_mi_identidad), getString(R.string.x39_ajustes_mi_identidad_sub)) { pantallaIdentidad() })
        addView(texto(getString(R.string.x39_ajustes_servidor_senal), 14f, Color.WHITE))
        val senal = campo(getString(R.string.x39_editor_senal_hint)).apply { setText(Config.urlSenal(this@X39CallActivity)) }
        val pin = campo(getString(R.string.x39_editor_pin_hint)).apply { setText(Config.pinSenal(this@X39CallActivity)) }
        addView(senal)
        addView(pin)
        addView(texto(getString(R.string.x39_ajustes_servidor_llamadas), 14f, Color.WHITE))
        val livekit = campo(getString(R.string.x39_editor_livekit_hint)).apply { setText(Config.urlLiveKit(this@X39CallActivity)) }
        addView(livekit)
        addView(boton(getString(R.string.x39_guardar)) {
            val malas = listOf(senal, livekit).filter { it.text.isNotBlank() && !urlWs(it.text.toString().trim()) }
            malas.forEach { it.error = it.hint }
            if (malas.isNotEmpty()) return@boton
            Config.guardar(this@X39CallActivity, senal.text.toString(), pin.text.toString(), livekit.text.toString())
            X39App.reiniciar(this@X39CallActivity)
            toast(getString(R.string.x39_guardado_reinicia))
        })
        addView(opcion(getString(R.string.x39_idioma), Idioma.nombreActual(this@X39CallActivity)) {
            val nombres = Idioma.nombres(this@X39CallActivity)
            AlertDialog.Builder(this@X39CallActivity)
                .setTitle(R.string.x39_idioma)
                .setSingleChoiceItems(nombres, Idioma.ETIQUETAS.indexOf(Idioma.actual()).coerceAtLeast(0)) { d, i ->
                    d.dismiss()
                    Idioma.poner(this@X39CallActivity, Idioma.ETIQUETAS[i])
                }
                .show()
        })

        addView(seccion(getString(R.string.x39_identidad_tu_foto)))
        Fotos.mia()?.let { addView(ImageView(this@X39CallActivity).apply { setImageBitmap(it) }, LinearLayout.LayoutParams(192, 192)) }
            ?: addView(texto(getString(R.string.x39_foto_sin), 13f, Color.LTGRAY))
        addView(texto(getString(R.string.x39_foto_aviso), 12f, Color.LTGRAY))
        addView(fila().apply {
            addView(boton(getString(if (Fotos.mia() == null) R.string.x39_foto_poner else R.string.x39_foto_cambiar)) { elegirFoto.launch("image/*") })
            if (Fotos.mia() != null) addView(boton(getString(R.string.x39_foto_quitar)) {
                AlertDialog.Builder(this@X39CallActivity)
                    .setTitle(R.string.x39_quitar_foto_titulo)
                    .setMessage(R.string.x39_quitar_foto_texto)
                    .setPositiveButton(R.string.x39_quitar) { _, _ ->
                        Fotos.quitarMia()
                        toast(getString(R.string.x39_foto_quitada))
                        pintar(marco())
                    }
                    .setNegativeButton(R.string.x39_cancelar, null)
                    .show()
            })
        })

        addView(seccion(getString(R.string.x39_ajustes_mensajes)))
        addView(opcion(getString(R.string.x39_ajustes_borrado_defecto), getString(Mensajes.borradoPorDefecto().frase)) {
            val opciones = Mensajes.Borrado.values()
            AlertDialog.Builder(this@X39CallActivity)
                .setTitle(R.string.x39_ajustes_borrado_defecto)
                .setSingleChoiceItems(opciones.map { getString(it.opcion) }.toTypedArray(), opciones.indexOf(Mensajes.borradoPorDefecto())) { d, i ->
                    Mensajes.borradoPorDefecto(opciones[i])
                    toast(getString(R.string.x39_borrado_defecto_texto, getString(opciones[i].opcion)))
                    d.dismiss()
                    pintar(marco())
                }
                .show()
        })

        addView(seccion(getString(R.string.x39_ajustes_seguridad)))
        addView(android.widget.Switch(this@X39CallActivity).apply {
            text = getString(R.string.x39_tunel_activo_desc)
            setTextColor(Color.WHITE)
            isChecked = TunelX39.activado()
            setOnCheckedChangeListener { _, si ->
                if (!si) TunelX39.apagar()
                else TunelX39.permisoVpn()?.let { consentimientoVpn.launch(it) } ?: TunelX39.encender(X39App.nucleo)
            }
        })
        addView(texto(if (TunelX39.activado() || TunelX39.fase != TunelX39.Fase.APAGADO) TunelX39.estado(this@X39CallActivity)
            else getString(R.string.x39_ajustes_tunel_sub_apagado), 13f, oro).apply { tag = "estado_tunel" })
        addView(android.widget.Switch(this@X39CallActivity).apply {
            text = getString(R.string.x39_ajustes_enrutar_todo)
            setTextColor(Color.WHITE)
            isChecked = TunelX39.rutaTodo()
            setOnCheckedChangeListener { _, si -> TunelX39.rutaTodo(si); pintar(marco()) }
        })
        addView(texto(getString(if (TunelX39.rutaTodo()) R.string.x39_ajustes_enrutar_todo_si else R.string.x39_ajustes_enrutar_todo_no), 12f, Color.LTGRAY))
        addView(opcion(getString(R.string.x39_ajustes_importar_conf), getString(R.string.x39_ajustes_importar_conf_sub)) { elegirConf.launch("*/*") })
        addView(opcion(getString(R.string.x39_ajustes_clave_tunel), getString(R.string.x39_ajustes_clave_tunel_sub)) {
            val clave = TunelX39.miClaveWg()
            AlertDialog.Builder(this@X39CallActivity)
                .setTitle(R.string.x39_ajustes_clave_tunel)
                .setMessage(getString(R.string.x39_clave_tunel_texto) + "\n\n" + clave)
                .setPositiveButton(R.string.x39_copiar) { _, _ ->
                    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("wg", clave))
                    toast(getString(R.string.x39_clave_copiada))
                }
                .setNegativeButton(R.string.x39_cerrar, null)
                .show()
        })
    }

    /** `ws://` o `wss://` con host. */
    private fun urlWs(url: String): Boolean = try {
        val u = java.net.URI(url)
        (u.scheme == "ws" || u.scheme == "wss") && !u.host.isNullOrEmpty()
    } catch (e: Exception) { false }

    private fun seccion(t: String) = texto(t, 16f, oro).apply {
        typeface = Typeface.DEFAULT_BOLD
        setPadding(0, 32, 0, 8)
    }

    /** Una opción: su nombre y, debajo, su estado o su explicación. */
    private fun opcion(nombre: String, sub: String, accion: () -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, 12, 0, 12)
        addView(texto(nombre, 15f, Color.WHITE))
        addView(texto(sub, 12f, Color.LTGRAY))
        setOnClickListener { accion() }
    }

    // ── BusUi.Oyente ──

    override fun enLinea(si: Boolean) {
        estado.text = getString(if (si) R.string.x39_estado_en_linea else R.string.x39_estado_conectando)
    }

    override fun sonando(bhOtro: String, nombre: String, callHash: String, conVideo: Boolean) {
        startActivity(Intent(this, X39EntranteActivity::class.java))
    }

    override fun lista(claveBase64: String, sas: String, token: String, room: String, soyLlamante: Boolean,
        bhOtro: String, nombreOtro: String, conVideo: Boolean) {
        llamandoA = nombreOtro
        conVideoLlamada = conVideo
        sasLlamada = sas
        finLlamada = null
        sala?.disconnect()
        entrarEnSala(claveBase64, token, conVideo)
        pestana = Pestana.LLAMAR
        pintar(marco())
    }

    override fun colgado() {
        sala?.disconnect()
        sala = null
        if (llamandoA != null) finLlamada = getString(if (colgueYo) R.string.x39_llamada_finalizada else R.string.x39_llamada_ha_colgado, llamandoA)
        llamandoA = null
        colgueYo = false
        if (pestana == Pestana.LLAMAR) pintar(marco())
    }

    override fun fallo(motivo: String) {
        sala?.disconnect()
        sala = null
        llamandoA = null
        finLlamada = when (motivo) {
            NucleoLlamadas.MOTIVO_NO_EN_AGENDA -> getString(R.string.x39_fallo_no_en_agenda)
            Llamada.MOTIVO_NO_DISPONIBLE -> getString(R.string.x39_fallo_no_disponible)
            Llamada.MOTIVO_ERROR_SERVIDOR -> getString(R.string.x39_fallo_error_servidor)
            else -> motivo
        }
        if (pestana == Pestana.LLAMAR) pintar(marco()) else toast(finLlamada!!)
    }

    // ── Ayudas de vista ──

    private fun columna() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(24, 16, 24, 16)
    }

    private fun fila() = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }

    private fun titulo(t: String) = texto(t, 22f, rojo).apply {
        typeface = Typeface.DEFAULT_BOLD
        setPadding(0, 8, 0, 16)
    }

    private fun texto(t: String, tam: Float, color: Int) = TextView(this).apply {
        text = t
        textSize = tam
        setTextColor(color)
    }

    private fun campo(pista: String) = EditText(this).apply {
        hint = pista
        setTextColor(Color.WHITE)
        setHintTextColor(Color.GRAY)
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
}
