package io.livekit.android.sample

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.x39.bolsillo.Agenda
import org.x39.bolsillo.Identidad
import org.x39.bolsillo.Mensajeria
import org.x39.bolsillo.NucleoLlamadas
import org.x39.keystore.AlmacenAndroid
import org.x39.senal.ServidorSenal
import org.json.JSONArray
import org.json.JSONObject

/**
 * The host's part in the engine tests: the Keystore stand-in, a signalling server on 127.0.0.1,
 * the app's settings pointing at it and its service started as the system starts it.
 */
object Escenario {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** A given [puerto] that a server has just left can still be held for a moment: its bind is tried again. */
    fun servidor(pin: String? = null, puerto: Int = 0, claveWg: String? = null): ServidorSenal {
        repeat(20) {
            try {
                return ServidorSenal(puerto, pin, claveWg).also { it.arrancar() }
            } catch (e: java.net.BindException) {
                if (puerto == 0) throw e
                Thread.sleep(250)
            }
        }
        return ServidorSenal(puerto, pin, claveWg).also { it.arrancar() }
    }

    fun arrancar(senal: ServidorSenal, pin: String = ""): ServicioX39 {
        AlmacenAndroid.instalar()
        Config.guardar(app, "ws://127.0.0.1:${senal.puerto()}", pin, "")
        ServicioX39.arrancar(app)
        val intento = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        return Robolectric.buildService(ServicioX39::class.java, intento).create().startCommand(0, 1).get()
    }

    /** Runs the main looper, its clock going with the real one, until [cond] holds, for at most [segundos]. */
    fun esperar(segundos: Int = 10, cond: () -> Boolean): Boolean {
        val fin = System.currentTimeMillis() + segundos * 1000L
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (cond()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return cond()
    }

    /** The text of each notification the app shows. */
    fun notificaciones(): List<String> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .map { n ->
                val e = n.extras
                listOfNotNull(e.getCharSequence("android.title"), e.getCharSequence("android.text")).joinToString(" · ")
            }

    /** A server, the app online and a second phone that both know each other. */
    fun conSegundo(): Pair<ServidorSenal, SegundoTelefono> {
        val senal = servidor()
        arrancar(senal)
        check(esperar { BusUi.enLinea })
        val segundo = SegundoTelefono(senal)
        segundo.conocerALaApp()
        X39App.agenda.guardar("Segundo", segundo.yo.sigPk, segundo.kemPk)
        segundo.conectar()
        return senal to segundo
    }

    /** The launcher, as the system starts it, on [pestana]. */
    fun abrirPrincipal(pestana: Pestana = Pestana.CONTACTOS): X39CallActivity =
        Robolectric.buildActivity(X39CallActivity::class.java).setup().get().also {
            it.pestana = pestana
            it.pintar(it.marco())
        }

    /** The person taps the settings row [fila] of [a] (the language menu) and chooses [nombre] in its list. */
    fun elegirIdioma(a: android.app.Activity, fila: String, nombre: String) {
        vistas(a.window.decorView).first { it is android.widget.LinearLayout && it.hasOnClickListeners() &&
            vistas(it).any { v -> (v as? android.widget.TextView)?.text == fila } }.performClick()
        val lista = ultimoDialogo().listView
        val opciones = (0 until lista.count).map { lista.getItemAtPosition(it) }
        check(nombre in opciones) { "«$nombre» no está en el menú de idiomas: $opciones" }
        lista.performItemClick(null, opciones.indexOf(nombre), 0)
    }

    /**
     * The host's part on a phone: the per-app language the app chose, or the phone's own
     * (Spanish) when it follows the phone, goes into the configuration.
     */
    fun aplicarIdioma() {
        val l = androidx.appcompat.app.AppCompatDelegate.getApplicationLocales()
        RuntimeEnvironment.setQualifiers("+" + (l[0]?.let { if (it.country.isEmpty()) it.language else "${it.language}-r${it.country}" } ?: "es"))
    }

    /** The app's identity text, as another phone pastes it. */
    fun identidadDe(s: SegundoTelefono) = Mensajeria.identidadTexto(s.kemPk, s.yo.sigPk)

    fun ultimoToast(): String? = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()

    fun ultimoDialogo() = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog

    /** Presses a button of the latest dialog; its listener runs on the main looper. */
    fun botonDialogo(cual: Int) {
        ultimoDialogo().getButton(cual).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun abrirChat(bh: String): X39ChatActivity = Robolectric.buildActivity(X39ChatActivity::class.java,
        android.content.Intent(app, X39ChatActivity::class.java).putExtra(X39ChatActivity.EXTRA_BH, bh)).setup().get()

    /** Every view under [v]. */
    fun vistas(v: android.view.View): List<android.view.View> =
        listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())

    fun textos(a: android.app.Activity): List<String> =
        vistas(a.window.decorView).mapNotNull { (it as? android.widget.TextView)?.text?.toString() }

    fun pulsar(a: android.app.Activity, texto: String) =
        vistas(a.window.decorView).last { it is android.widget.Button && it.text == texto }.performClick()

    /** The app's own encryption key, as a contact stores it. */
    fun claveCifradoDeLaApp(): ByteArray = Boveda.clavesKem(app).first
}

/** The second phone: the project's own org.x39.bolsillo classes, on the same server. */
class SegundoTelefono(senal: ServidorSenal, pin: String = "") {
    val yo: Identidad = Identidad.crear()
    private val par = Mensajeria.nuevoParCifrado()
    val kemPk: ByteArray = par.copyOf(Mensajeria.KEM_PK)
    private val kemSk = par.copyOfRange(Mensajeria.KEM_PK, par.size)
    val agenda = Agenda(File.createTempFile("x39-agenda", ".txt").apply { delete() })
    val enLinea = LinkedBlockingQueue<Boolean>()
    val abiertos = LinkedBlockingQueue<Pair<String, JSONObject>>()
    val acuses = LinkedBlockingQueue<Pair<String, Boolean>>()
    val eventos = LinkedBlockingQueue<String>()
    @Volatile var sala: String? = null
    @Volatile var sas: String? = null

    val nucleo = NucleoLlamadas(yo, agenda, "ws://127.0.0.1:${senal.puerto()}", pin, object : NucleoLlamadas.Eventos {
        override fun enLinea(si: Boolean) { enLinea.add(si) }
        override fun sonando(bhOtro: String, nombre: String, sas: String, conVideo: Boolean) {
            eventos.add(if (conVideo) "sonando:video" else "sonando:audio")
        }
        override fun listaParaLiveKit(claveBase64: String, sas: String, token: String, room: String,
            soyLlamante: Boolean, bhOtro: String, nombre: String, conVideo: Boolean) {
            sala = room
            this@SegundoTelefono.sas = sas
            eventos.add("lista:$claveBase64")
        }
        override fun colgado() { eventos.add("colgado") }
        override fun fallo(motivo: String) { eventos.add("fallo:$motivo") }
    })

    init {
        nucleo.escuchaMensajes(object : NucleoLlamadas.EscuchaMensajes {
            override fun sobreRecibido(deBh: String, id: String, sobre: String) {
                val c = agenda.contacto(deBh) ?: return
                val a = Mensajeria.abrir(kemSk, kemPk, c.sigPk, sobre)
                abiertos.add(id to JSONObject(String(a.texto, Charsets.UTF_8)))
            }
            override fun acuseRecibo(id: String, entregado: Boolean) { acuses.add(id to entregado) }
        })
    }

    /** Knows the app: its signing key and its encryption key. */
    fun conocerALaApp() {
        agenda.guardar("App", X39App.identidad.sigPk, Escenario.claveCifradoDeLaApp())
    }

    fun conectar() {
        nucleo.arrancar()
        check(enLinea.poll(10, TimeUnit.SECONDS) == true) { "el segundo teléfono no se registró" }
    }

    /** Seals [carga] for the app and sends it as a chat message with [id]. */
    fun mandar(id: String, carga: JSONObject) {
        val sobre = Mensajeria.cerrar(Escenario.claveCifradoDeLaApp(), yo.seed, carga.toString().toByteArray(Charsets.UTF_8))
        nucleo.enviarCrudo(JSONObject().put("type", "msg").put("id", id).put("to", X39App.identidad.bh)
            .put("sobre", sobre).toString())
    }

    /** Sends a file the way the app does: 48 KiB chunks, each sealed in its own message ([solo]: those chunks alone). */
    fun mandarFichero(id: String, nombre: String, mime: String, clase: String, datos: ByteArray, vararg solo: Int) {
        val trozo = 48 * 1024
        val total = (datos.size + trozo - 1) / trozo
        for (n in 0 until total) if (solo.isEmpty() || n in solo) mandar("$id#$n", JSONObject().put("v", 1).put("k", "fich").put("id", id)
            .put("n", n).put("t", total).put("nom", nombre).put("mime", mime).put("tam", datos.size).put("cl", clase)
            .put("d", java.util.Base64.getEncoder().encodeToString(datos.copyOfRange(n * trozo, minOf(datos.size, (n + 1) * trozo)))))
    }

    /** The next file the app sends, put back together from its chunks: its last chunk and its bytes. */
    fun ficheroRecibido(segundos: Long = 20): Pair<JSONObject, ByteArray>? {
        val trozos = HashMap<Int, ByteArray>()
        val fin = System.currentTimeMillis() + segundos * 1000
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle()
            val c = abiertos.poll(50, TimeUnit.MILLISECONDS)?.second ?: continue
            if (c.optString("k") != "fich") continue
            trozos[c.getInt("n")] = java.util.Base64.getDecoder().decode(c.getString("d"))
            if (trozos.size == c.getInt("t"))
                return c to (0 until trozos.size).fold(ByteArray(0)) { a, i -> a + trozos.getValue(i) }
        }
        return null
    }

    fun mandarAviso(clase: String, vararg ids: String) =
        mandar("aviso-$clase", JSONObject().put("v", 1).put("k", clase).put("r", JSONArray(ids.toList())))
}
