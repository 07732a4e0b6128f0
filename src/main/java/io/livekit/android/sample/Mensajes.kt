package io.livekit.android.sample

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject
import org.x39.bolsillo.Mensajeria

/**
 * Mensajería X39: historiales cifrados en el móvil y sobres sellados con [Mensajeria].
 *
 * Un mensaje sin confirmar se queda en la cola de este móvil hasta que se vuelve a intentar.
 */
object Mensajes {

    /** Contacto cuya conversación está en pantalla: de ese no se avisa. */
    @Volatile var salaAbierta: String? = null

    interface Oyente {
        /** Llega o se va algo de [bh]. En el hilo de la interfaz, listo para `notifyDataSetChanged`. */
        fun conversacionCambio(bh: String)
    }

    /** Quien anda pendiente de los cambios en las conversaciones. */
    var oyente: Oyente? = null

    private const val TAG = "X39_MSG"
    private lateinit var ctx: Context
    private val rnd = SecureRandom()

    /** cid de todo sobre ya visto: ninguno se procesa dos veces. */
    private val cidsVistos = HashSet<String>()

    /**
     * The first call wins. Only the application context is kept, so no Activity is held.
     */
    @Synchronized fun init(c: Context) { if (!::ctx.isInitialized) ctx = c.applicationContext }

    /**
     * Cuánto viven los mensajes DESPUÉS de leídos. Nunca mientras están sin leer.
     *
     * 7 días por fábrica.
     */
    enum class Borrado(val segundos: Long, val frase: Int, val opcion: Int) {
        MIN5   (    300, R.string.x39_borrado_frase_min5,    R.string.x39_borrado_opcion_min5),
        H24    ( 86_400, R.string.x39_borrado_frase_h24,     R.string.x39_borrado_opcion_h24),
        D7     (604_800, R.string.x39_borrado_frase_d7,      R.string.x39_borrado_opcion_d7),
        SIEMPRE(      0, R.string.x39_borrado_frase_siempre, R.string.x39_borrado_opcion_siempre);
        companion object {
            /** Por fábrica: 7 días. */
            val DE_FABRICA = D7
            /**
             * Any stored value matching no option, for example one left by an older set of
             * choices, reads as 7 days. Zero maps to SIEMPRE.
             */
            fun de(segundos: Long) = values().firstOrNull { it.segundos == segundos } ?: DE_FABRICA
        }
    }

    fun borradoPorDefecto(): Borrado =
        Borrado.de(prefs().getLong("borrado_defecto", Borrado.DE_FABRICA.segundos))
    fun borradoPorDefecto(b: Borrado) { prefs().edit().putLong("borrado_defecto", b.segundos).apply() }
    /** Lo puedo tocar por cada contacto; si no, manda el de por defecto. */
    fun borradoDe(bh: String): Borrado =
        Borrado.de(prefs().getLong("borrado_$bh", borradoPorDefecto().segundos))
    fun borradoDe(bh: String, b: Borrado) { prefs().edit().putLong("borrado_$bh", b.segundos).apply() }
    private fun prefs(): SharedPreferences = ctx.getSharedPreferences("x39", Context.MODE_PRIVATE)

    // Estados de entrega.
    enum class Estado { PENDIENTE, ENVIADO, ENTREGADO, CADUCADO, RECIBIDO }

    data class Resumen(val bh: String, val nombre: String, val ultimo: String,
        val ultimoMio: Boolean, val cuando: Long, val sinLeer: Int)

    data class Msg(val id: String, val mio: Boolean, val texto: String, val ts: Long,
        var estado: Estado,
        var selladoEn: Long = 0L,   // instante del sobre, no el del mensaje
        var borrarTras: Long = Borrado.DE_FABRICA.segundos,  // el temporizador se guarda en el mensaje
        var leidoEn: Long = 0L,     // cuándo lo leí. Hasta entonces no se pierde.
        /** "" = mensaje de texto. En otro caso, un fichero: ver [Adjuntos]. */
        val adjunto: String = "",   // id del fichero en Adjuntos
        val adjNombre: String = "",
        val adjBytes: Long = 0,
        val adjClase: String = "",  // Adjuntos.Clase.name
        val adjMime: String = "",
        /** Id que le dio el emisor. Si me cae dos veces, solo cuenta una y se repite el acuse. */
        val idEmisor: String = "") {
        /** Cuándo cae. Con el temporizador en «siempre» no cae nunca: ni nace el plazo. */
        fun venceEn(): Long = if (borrarTras > 0 && leidoEn > 0) leidoEn + borrarTras else 0L
    }

    /** Mío, sin confirmar y de texto. Con adjuntos no cuenta: los ficheros los lleva Adjuntos. */
    private fun enCola(m: Msg): Boolean =
        m.mio && (m.estado == Estado.PENDIENTE || m.estado == Estado.ENVIADO) && m.adjunto.isEmpty()

    // ── Historiales cifrados ──────────────────────────────────────────────────────────────────
    private val cache = HashMap<String, MutableList<Msg>>()

    /**
     * Each history is read from disk once and served from memory afterwards.
     */
    private fun cargar(bh: String): MutableList<Msg> = cache.getOrPut(bh) {
        val lista = mutableListOf<Msg>()
        // A null from `Boveda.abrir` leaves the history empty.
        Boveda.abrir(ctx, fichero(bh))?.let { bytes ->
            try {
                val arr = JSONArray(String(bytes))
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    lista += Msg(o.getString("id"), o.getBoolean("mio"), o.getString("txt"),
                        o.getLong("ts"), Estado.valueOf(o.getString("est")),
                        o.optLong("sell", 0), o.optLong("bor", Borrado.DE_FABRICA.segundos),
                        o.optLong("leido", 0),
                        o.optString("adj", ""), o.optString("adjn", ""), o.optLong("adjb", 0),
                        o.optString("adjc", ""), o.optString("adjm", ""), o.optString("ide", ""))
                }
            } catch (e: Exception) {
                // Me quedo con lo leído hasta el fallo en vez de tirar el programa abajo.
                Log.e(TAG, "historial ilegible de $bh; se empieza vacío", e)
            }
        }
        lista
    }

    private fun guardar(bh: String, lista: List<Msg>) {
        val arr = JSONArray()
        for (m in lista) arr.put(JSONObject().put("id", m.id).put("mio", m.mio).put("txt", m.texto)
            .put("ts", m.ts).put("est", m.estado.name).put("sell", m.selladoEn)
            .put("bor", m.borrarTras).put("leido", m.leidoEn).put("ide", m.idEmisor)
            .put("adj", m.adjunto).put("adjn", m.adjNombre).put("adjb", m.adjBytes)
            .put("adjc", m.adjClase).put("adjm", m.adjMime))
        // The whole history is re-encrypted on every save.
        Boveda.sellar(ctx, fichero(bh), arr.toString().toByteArray())
    }

    private fun fichero(bh: String) = "msg_$bh"

    // ── Caducidad ─────────────────────────────────────────────────────────────────────────────

    /** Quita lo vencido y marca CADUCADO lo que sigue en cola con el sobre caducado. */
    private fun podar(bh: String, lista: MutableList<Msg>) {
        // All times in this object are in seconds.
        val ahora = System.currentTimeMillis() / 1000
        var cambio = false
        val it = lista.iterator()
        while (it.hasNext()) {
            val m = it.next()
            val v = m.venceEn()   // temporizador en «siempre» = no cae nunca
            // Zero means no deadline: the timer is «siempre», or the message is still unread. With
            // leidoEn=1000 and borrarTras=300 it falls once ahora reaches 1300, and its attachment
            // file goes with it.
            if (v in 1..ahora) { if (m.adjunto.isNotEmpty()) Adjuntos.borrar(m.adjunto); it.remove(); cambio = true; continue }
            // Only queued text that was actually sealed can become CADUCADO. With selladoEn=0
            // there is no envelope whose age could be checked. selladoEn is in seconds; caducado
            // takes milliseconds.
            if (enCola(m) && m.selladoEn > 0 && Mensajeria.caducado(m.selladoEn * 1000)) { m.estado = Estado.CADUCADO; cambio = true }
        }
        if (cambio) guardar(bh, lista)
    }

    // ── Consulta ──────────────────────────────────────────────────────────────────────────────

    /** Por contacto de la agenda, más reciente arriba. Los que no han hablado sobran. */
    @Synchronized fun conversaciones(): List<Resumen> {
        // Before `init` there is nothing to read, so the list is empty.
        if (!::ctx.isInitialized) return emptyList()
        val out = ArrayList<Resumen>()
        for (c in X39App.agenda.todos()) {
            val lista = cargar(c.bh); podar(c.bh, lista)
            // Contacts without messages are skipped.
            val ult = lista.lastOrNull() ?: continue
            // Unread means received and not yet marked by `marcarLeidos`.
            out += Resumen(c.bh, c.nombre, ult.texto, ult.mio, ult.ts, lista.count { !it.mio && it.leidoEn == 0L })
        }
        return out.sortedByDescending { it.cuando }
    }

    @Synchronized fun conversacion(bh: String): List<Msg> {
        val lista = cargar(bh); podar(bh, lista); return lista.toList()
    }

    // ── Enviar ────────────────────────────────────────────────────────────────────────────────

    /** Lo guardo y lo mando. */
    @Synchronized fun enviar(bh: String, texto: String): Msg {
        val lista = cargar(bh)
        // The timer is copied into the message now. Changing the contact's setting later does not
        // affect it.
        val m = Msg(nuevoId(), true, texto, System.currentTimeMillis() / 1000,
            Estado.PENDIENTE, borrarTras = borradoDe(bh).segundos)
        lista += m; guardar(bh, lista); avisar(bh)
        // The message is saved first, so it stays queued even if this attempt returns early.
        intentar(bh, m)
        return m
    }

    /** Vuelve a poner en cola un mensaje mío y lo intenta de nuevo. */
    @Synchronized fun reenviar(bh: String, id: String) {
        val lista = cargar(bh)
        val m = lista.firstOrNull { it.id == id } ?: return
        m.estado = Estado.PENDIENTE
        // Clearing the seal time keeps `podar` from marking it CADUCADO off the old envelope
        // before it is sealed again.
        m.selladoEn = 0L
        guardar(bh, lista); avisar(bh)
        intentar(bh, m)
    }

    /** Reintenta todo lo que sigue en cola y reanuda los ficheros pendientes. */
    @Synchronized fun reintentarTodo() {
        if (!::ctx.isInitialized) return
        for (c in X39App.agenda.todos()) {
            val lista = cache[c.bh] ?: cargar(c.bh)
            val cola = lista.filter { enCola(it) }
            if (cola.isNotEmpty()) {
                Log.i(TAG, "cola de ${c.nombre}: ${cola.size} sin confirmar")
                for (m in cola) intentar(c.bh, m)
            }
            // Y los ficheros interrumpidos: sigo por donde iba.
            // `intentar` solo mira lo que va en el sobre; esto no sale por ahí.
            for (m in lista.filter { it.mio && it.estado == Estado.PENDIENTE && it.adjunto.isNotEmpty() }) {
                // An unknown or empty class name falls back to DOCUMENTO.
                val clase = runCatching { Adjuntos.Clase.valueOf(m.adjClase) }.getOrDefault(Adjuntos.Clase.DOCUMENTO)
                Adjuntos.reenviar(c.bh, m.adjunto, m.adjNombre, m.adjMime, clase)
            }
        }
    }

    private fun intentar(bh: String, m: Msg) {
        // Un mensaje con fichero no va en un sobre: sus trozos los lleva Adjuntos.
        if (m.adjunto.isNotEmpty()) return
        // Offline, the message stays PENDIENTE with no seal time and waits for `reintentarTodo`.
        if (!BusUi.enLinea || !X39App.nucleo.conectado()) {
            // Se queda en el móvil.
            Log.i(TAG, "sin línea: el mensaje se queda en la cola del móvil")
            return
        }
        // Without a key for the contact, the message silently stays in the queue.
        val clave = X39App.agenda.claveCifrado(bh) ?: return
        try {
            // "b" carries my timer so the receiver deletes on the same schedule after reading.
            val mensaje = JSONObject().put("v", 1).put("k", "txt").put("t", m.texto)
                .put("b", m.borrarTras).toString().toByteArray(Charsets.UTF_8)
            val enSobre = Mensajeria.cerrar(clave, X39App.identidad.seed, mensaje)
            m.selladoEn = System.currentTimeMillis() / 1000
            X39App.nucleo.enviarCrudo(JSONObject().put("type", "msg").put("id", m.id)
                .put("to", bh).put("ts", m.selladoEn).put("sobre", enSobre).toString())
            // `cargar` returns the cached list that already holds `m`, so saving it stores the new
            // `selladoEn`.
            guardar(bh, cargar(bh))
            avisar(bh)
        } catch (e: Exception) { Log.e(TAG, "no se pudo cerrar el sobre para $bh", e) }
    }

    // ── Ficheros: los avisos de la conversación. Los bytes los lleva Adjuntos ────────────────

    /** Anota en la conversación un fichero que mando. */
    @Synchronized fun anotarAdjuntoPropio(bh: String, idAdj: String, nombre: String, bytes: Long,
            clase: Adjuntos.Clase) {
        val lista = cargar(bh)
        lista += Msg(nuevoId(), true, nombre, System.currentTimeMillis() / 1000,
            Estado.PENDIENTE, borrarTras = borradoDe(bh).segundos,
            adjunto = idAdj, adjNombre = nombre, adjBytes = bytes, adjClase = clase.name)
        guardar(bh, lista); avisar(bh)
    }

    /** Todos los trozos del fichero han salido. */
    @Synchronized fun adjuntoEnviado(bh: String, idAdj: String) {
        val lista = cargar(bh)
        // If the attachment id is not found, nothing changes, but the history is saved anyway.
        lista.firstOrNull { it.adjunto == idAdj }?.estado = Estado.ENVIADO
        guardar(bh, lista); avisar(bh)
    }

    /** Se vuelve a PENDIENTE: interrumpido, no lo puedo dar por enviado. */
    @Synchronized fun adjuntoInterrumpido(bh: String, idAdj: String) {
        val lista = cargar(bh)
        lista.firstOrNull { it.adjunto == idAdj }?.estado = Estado.PENDIENTE
        guardar(bh, lista); avisar(bh)
    }

    /** Un fichero del otro ya está entero. */
    @Synchronized fun anotarAdjuntoRecibido(bh: String, idAdj: String, nombre: String,
            bytes: Long, clase: Adjuntos.Clase, mime: String) {
        val lista = cargar(bh)
        lista += Msg(nuevoId(), false, nombre, System.currentTimeMillis() / 1000,
            Estado.RECIBIDO, borrarTras = borradoDe(bh).segundos,
            adjunto = idAdj, adjNombre = nombre, adjBytes = bytes, adjClase = clase.name, adjMime = mime)
        guardar(bh, lista); avisar(bh)
        // El fichero me ha llegado entero: se lo digo.
        acusarRecibo(bh, idAdj)
        // No notification while this conversation is on screen.
        if (salaAbierta != bh) X39App.agenda.contacto(bh)?.let { c ->
            (BusUi.fondo as? ServicioX39)?.mensajeDe(bh, c.nombre)
        }
    }

    // ── Recepción ─────────────────────────────────────────────────────────────────────────────

    /** Un sobre me ha caído del broker: se abre con mis llaves y su firma vale, o se tira. */
    @Synchronized fun recibido(deBh: String, idDelEmisor: String, sobre: String) {
        val contacto = X39App.agenda.contacto(deBh)
        if (contacto == null) { Log.w(TAG, "sobre de una huella que no está en la agenda: se ignora"); return }
        val (kemPk, kemSk) = Boveda.clavesKem(ctx)
        val abierto = try { Mensajeria.abrir(kemSk, kemPk, contacto.sigPk, sobre) }
        catch (e: Exception) {
            Log.e(TAG, "no se pudo abrir el sobre de ${contacto.nombre}. Si el motivo es el plazo, " +
                "comprueba que los dos móviles tengan la misma hora: se rechaza todo lo que venga con más de 300 s de adelanto.", e)
            return
        }
        // Lowercase hex, two characters per byte.
        val cid = abierto.cid.joinToString("") { "%02x".format(it) }
        // `cidsVistos` lives only in memory, so it empties when the process restarts. Retries with
        // a new cid are caught further down by `idEmisor`.
        if (!cidsVistos.add(cid)) return

        // The cid is already recorded at this point, so an unreadable payload is dropped for good.
        val payload = try { JSONObject(String(abierto.texto, Charsets.UTF_8)) } catch (e: Exception) { return }
        // With no "k", the payload is treated as text.
        when (payload.optString("k", "txt")) {
            // El otro confirma que le llegaron mis mensajes.
            "recibido" -> { acuseDelOtro(deBh, payload.optJSONArray("r")); return }
            // Un trozo de fichero: lo trata Adjuntos.
            "fich" -> { Adjuntos.trozoRecibido(deBh, payload); return }
            "foto" -> {
                // Sin "d", el otro quita su foto. Con "d" ilegible, se ignora.
                val raw = payload.optString("d", "")
                // An empty "d" becomes null, meaning the photo is removed. A "d" that fails to
                // decode is rejected below.
                val bytes = if (raw.isEmpty()) null
                    else try { Base64.decode(raw, Base64.NO_WRAP) } catch (e: Exception) { null }
                if (raw.isNotEmpty() && bytes == null) {
                    Log.w(TAG, "foto ilegible de ${contacto.nombre}: se ignora"); return
                }
                Fotos.recibida(deBh, bytes); return
            }
            "leido" -> { marcarLeidosPorElOtro(deBh, payload.optJSONArray("r")); return }
        }

        val lista = cargar(deBh)

        // Un reintento de algo que ya me llegó trae otro cid, pero el mismo id del emisor:
        // no se muestra dos veces y se repite el acuse.
        if (idDelEmisor.isNotEmpty() && lista.any { !it.mio && it.idEmisor == idDelEmisor }) {
            // The sender is retrying because it never got the acknowledgement, so it is sent
            // again.
            Log.i(TAG, "reintento de un mensaje que ya tengo: repito el acuse")
            acusarRecibo(deBh, idDelEmisor); return
        }

        // The timer comes from the sender's "b", falling back to 7 days. `ts` is the arrival time
        // here, not the sending time.
        lista += Msg(nuevoId(), false, payload.optString("t", ""),
            System.currentTimeMillis() / 1000, Estado.RECIBIDO,
            borrarTras = payload.optLong("b", Borrado.DE_FABRICA.segundos),
            idEmisor = idDelEmisor)
        guardar(deBh, lista); avisar(deBh)
        // Ya lo tengo: se lo digo.
        if (idDelEmisor.isNotEmpty()) acusarRecibo(deBh, idDelEmisor)
        // Con la ventana abierta, no hay nada que avisar.
        if (salaAbierta != deBh) (BusUi.fondo as? ServicioX39)?.mensajeDe(deBh, contacto.nombre)
    }

    /**
     * Respuesta del broker a un sobre que mandé: lo tiene (ENVIADO) o no (vuelve a PENDIENTE).
     * Un mensaje ya ENTREGADO no retrocede.
     */
    @Synchronized fun acuse(id: String, entregado: Boolean) {
        // Los ids con '#' son trozos de fichero: los lleva Adjuntos.
        if (id.contains('#')) { if (!entregado) Adjuntos.trozoNoEntregado(id.substringBefore('#')); return }
        // Searches only histories already in the cache. Ids are random, so the first match ends
        // the search.
        for ((bh, lista) in cache.entries) {
            val m = lista.firstOrNull { it.id == id } ?: continue
            // ENTREGADO comes from the other side, so a later broker answer must not lower it.
            if (m.estado == Estado.ENTREGADO) return
            m.estado = if (entregado) Estado.ENVIADO else Estado.PENDIENTE
            guardar(bh, lista); avisar(bh)
            return
        }
    }

    /** Los ids que el otro me dice haber recibido: de los míos con ese id sale el `✓✓`. */
    @Synchronized private fun acuseDelOtro(deBh: String, ids: JSONArray?) {
        if (ids == null) return
        val lista = cargar(deBh)
        val pedidos = (0 until ids.length()).map { ids.optString(it) }.toSet()
        var cambio = false
        // Received files are acknowledged with the attachment id rather than the message id, so
        // both are matched.
        for (m in lista) if (m.mio && (m.id in pedidos || (m.adjunto.isNotEmpty() && m.adjunto in pedidos)) && m.estado != Estado.ENTREGADO) {
            m.estado = Estado.ENTREGADO; cambio = true
        }
        if (cambio) { guardar(deBh, lista); avisar(deBh) }
    }

    // ── Lectura ───────────────────────────────────────────────────────────────────────────────

    /** Acabo de leer la conversación: arranca su cuenta atrás y se lo digo al otro. */
    @Synchronized fun marcarLeidos(bh: String) {
        val lista = cargar(bh)
        val ahora = System.currentTimeMillis() / 1000
        val nuevos = lista.filter { !it.mio && it.leidoEn == 0L }
        // Nothing is saved or sent when there is nothing new.
        if (nuevos.isEmpty()) return   // entrar a una conversación sin novedades no manda nada
        nuevos.forEach { it.leidoEn = ahora }
        guardar(bh, lista)
        // Al otro se le dicen sus propios ids, los que puso al mandarlos.
        val avisadas = nuevos.mapNotNull { it.idEmisor.ifEmpty { null } }
        // Received files carry an empty `idEmisor` and are left out. The notice still goes out
        // when the list ends up empty.
        avisarLeidoAlOtro(bh, avisadas)
    }

    // ── Fotos de perfil ───────────────────────────────────────────────────────────────────────

    /** Mi foto (o `null` si me la quito) a uno de mis contactos. */
    @Synchronized fun enviarFoto(bh: String, jpeg: ByteArray?) {
        val clave = X39App.agenda.claveCifrado(bh) ?: return
        // Photos are not queued: when offline they are simply not sent.
        if (!BusUi.enLinea || !X39App.nucleo.conectado()) return
        try {
            val o = JSONObject().put("v", 1).put("k", "foto")
            if (jpeg != null) o.put("d", Base64.encodeToString(jpeg, Base64.NO_WRAP))
            val enSobre = Mensajeria.cerrar(clave, X39App.identidad.seed, o.toString().toByteArray(Charsets.UTF_8))
            X39App.nucleo.enviarCrudo(JSONObject().put("type", "msg").put("id", nuevoId())
                .put("to", bh).put("sobre", enSobre).toString())
        } catch (e: Exception) { Log.e(TAG, "no se pudo mandar la foto", e) }
    }

    /** Le digo al otro que me llegó [id]. */
    private fun acusarRecibo(bh: String, id: String) = enviarAviso(bh, "recibido", listOf(id))
    private fun avisarLeidoAlOtro(bh: String, ids: List<String>) = enviarAviso(bh, "leido", ids)

    /** Un aviso sin texto: se cifra como los demás y viaja por el mismo camino. */
    private fun enviarAviso(bh: String, clase: String, ids: List<String>) {
        val clave = X39App.agenda.claveCifrado(bh) ?: return
        // Notices are not queued either, so a read or receipt notice made while offline is lost.
        if (!BusUi.enLinea || !X39App.nucleo.conectado()) return
        try {
            val lista = JSONArray(); for (id in ids) lista.put(id)
            val payload = JSONObject().put("v", 1).put("k", clase).put("r", lista)
            val enSobre = Mensajeria.cerrar(clave, X39App.identidad.seed, payload.toString().toByteArray(Charsets.UTF_8))
            X39App.nucleo.enviarCrudo(JSONObject().put("type", "msg").put("id", nuevoId())
                .put("to", bh).put("sobre", enSobre).toString())
        } catch (e: Exception) { Log.e(TAG, "no se pudo mandar el aviso «$clase»", e) }
    }

    /** El otro ha leído mis mensajes con estos ids: les arranco SU cuenta atrás. */
    private fun marcarLeidosPorElOtro(bh: String, ids: JSONArray?) {
        if (ids == null) return
        val lista = cargar(bh)
        val ahora = System.currentTimeMillis() / 1000
        val pedidos = (0 until ids.length()).map { ids.optString(it) }.toSet()
        var cambio = false
        // Leído es entregado.
        for (m in lista) if (m.mio && m.id in pedidos && m.leidoEn == 0L) {
            // My own message gets `leidoEn` here, which starts its deletion countdown on this side
            // too.
            m.leidoEn = ahora; m.estado = Estado.ENTREGADO; cambio = true
        }
        if (cambio) { guardar(bh, lista); avisar(bh) }
    }

    /** Borrado bajo demanda, con su fichero si lo tiene. */
    @Synchronized fun borrar(bh: String, id: String) {
        val lista = cargar(bh)
        lista.firstOrNull { it.id == id }?.adjunto?.let { if (it.isNotEmpty()) Adjuntos.borrar(it) }
        // `removeAll` reports whether anything was removed, so an unknown id neither saves nor
        // notifies.
        if (lista.removeAll { it.id == id }) { guardar(bh, lista); avisar(bh) }
    }

    private fun avisar(bh: String) {
        val o = oyente ?: return
        // The listener is captured now and called later on the main thread.
        Handler(Looper.getMainLooper()).post { o.conversacionCambio(bh) }
    }

    private fun nuevoId(): String {
        // 12 random bytes give a 24-character hex id.
        val raw = ByteArray(12).also { rnd.nextBytes(it) }
        return raw.joinToString("") { "%02x".format(it) }
    }
}
