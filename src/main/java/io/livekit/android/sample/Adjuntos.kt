package io.livekit.android.sample

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import java.security.SecureRandom
import org.json.JSONObject
import org.x39.bolsillo.Mensajeria

/** Adjuntos de hasta 25 MB: se trocean, cada trozo va sellado en su propio mensaje cifrado para el
 * destinatario y, ya completo, el adjunto se guarda en la bóveda del móvil bajo "adj_<id>".
 *
 * [reenviar] vuelve a mandar a otro contacto un adjunto que ya está en la bóveda, con el mismo
 * envío trozo a trozo que [enviar].
 */
object Adjuntos {

    private const val TAG = "X39_ADJ"

    /** Tope de un adjunto: 25 MB. */
    const val MAX_BYTES = 25 * 1024 * 1024
    /** Tamaño de cada trozo en bruto: 48 KiB. */
    private const val TROZO = 48 * 1024
    /** Bytes que añade el sobre cifrado a cada trozo, para estimar el tráfico. */
    private const val SOBRE_POR_TROZO = 6200

    /** Tráfico aproximado de un adjunto: trozos más sus sobres, pasado a base64. */
    fun traficoEstimado(bytes: Long): Long {
        val trozos = (bytes + TROZO - 1) / TROZO
        val cuerpo = bytes + trozos * SOBRE_POR_TROZO
        return ((cuerpo * 4 + 2) / 3)   // base64
    }

    /** Cuántos trozos pide un adjunto. */
    fun trozosDe(bytes: Long): Int = ((bytes + TROZO - 1) / TROZO).toInt()

    /** Lee el adjunto y, salvo que se pidan conservar los metadatos, limpia FOTO y VIDEO: el vídeo
     * pasa por [Videos.limpiar] y la foto se recodifica sin EXIF. El resto de clases sale tal cual. */
    fun leerLimpio(uri: Uri, clase: Clase, conservarMetadatos: Boolean): Lectura {
        if (clase == Clase.VIDEO && !conservarMetadatos) {
            return when (val r = Videos.limpiar(ctx, uri, MAX_BYTES)) {
                is Videos.Resultado.Limpio -> Lectura.Lista(r.datos, limpio = true)
                is Videos.Resultado.Fallo -> Lectura.Fallo(
                    ctx.getString(R.string.x39_adj_video_no_limpio, r.motivo))
            }
        }
        val crudo = try { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
                    catch (e: Exception) { null }
            ?: return Lectura.Fallo(ctx.getString(R.string.x39_adj_no_leer))
        if (!conservarMetadatos && clase == Clase.FOTO) {
            val n = recodificarFoto(crudo)
            return if (n != null) Lectura.Lista(n, limpio = true) else Lectura.Lista(crudo, false)
        }
        return Lectura.Lista(crudo, false)
    }

    enum class Clase { FOTO, VIDEO, DOCUMENTO, AUDIO }

    /** De la lectura del adjunto: los bytes para el cable y si se limpiaron o salen en crudo. */
    sealed class Lectura {
        class Lista(val datos: ByteArray, val limpio: Boolean) : Lectura()
        class Fallo(val motivo: String) : Lectura()
    }

    /** Las clases que el limpiador sabe tratar. Las demás salen en crudo. */
    fun seLimpia(clase: Clase): Boolean = clase == Clase.FOTO || clase == Clase.VIDEO

    /** Recodifica la foto a JPEG (88 %), con lo que sale sin EXIF. Respeta la orientación que marcaba
     * la cabecera. Si no se puede decodificar, devuelve null y el llamador manda el original. */
    private fun recodificarFoto(crudo: ByteArray): ByteArray? = try {
        val b = BitmapFactory.decodeByteArray(crudo, 0, crudo.size)
        if (b == null) null else {
            val grados = orientacionDe(crudo)
            val pintada = if (grados != 0f) {
                val m = Matrix(); m.postRotate(grados)
                Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
            } else b
            java.io.ByteArrayOutputStream().apply {
                pintada.compress(Bitmap.CompressFormat.JPEG, 88, this)
            }.toByteArray()
        }
    } catch (e: Exception) { null }

    private fun orientacionDe(crudo: ByteArray): Float =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) 0f else try {
            crudo.inputStream().use { s ->
                when (ExifInterface(s).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            }
        } catch (e: Exception) { 0f }

    /** Nombre visible del contenido, o el último tramo de la ruta, o "fichero". */
    fun nombreDe(uri: Uri): String = try {
        ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (i >= 0 && c.moveToFirst()) c.getString(i) else null
        } ?: uri.lastPathSegment ?: "fichero"
    } catch (e: Exception) { "fichero" }

    fun mimeDe(uri: Uri): String = ctx.contentResolver.getType(uri) ?: "application/octet-stream"

    data class EnCurso(val id: String, val bh: String, val nombre: String, val total: Int,
                  var hechos: Int = 0, var cancelado: Boolean = false,
                  /** true = descarga (trozos que llegan); false = envío. */
                  val entrante: Boolean = false) {
        val porCiento: Int get() = if (total == 0) 0 else hechos * 100 / total
    }

    interface Oyente { fun progreso(e: EnCurso) }

    var oyente: Oyente? = null

    private lateinit var ctx: Context
    private val enCurso = HashMap<String, EnCurso>()
    /** Trozos recibidos por adjunto, hasta tenerlos todos. */
    private val trozosRecibidos = HashMap<String, MutableMap<Int, ByteArray>>()

    /** Miniaturas ya decodificadas, con orden de acceso y hasta 40 entradas. */
    private val cacheMini = object : LinkedHashMap<String, Bitmap>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>): Boolean = size > 40
    }

    @Synchronized
    fun init(c: Context) { if (!::ctx.isInitialized) ctx = c.applicationContext }

    /**
     * Reserva el id, anota en el historial el adjunto propio, lo guarda en la bóveda y lanza el
     * envío trozo a trozo. Devuelve un error (p. ej. se pasa de 25 MB) o null si arrancó.
     */
    @Synchronized
    fun enviar(bh: String, nombre: String, mime: String, datos: ByteArray,
               clase: Clase): String? {
        if (datos.size > MAX_BYTES) {
            return ctx.getString(R.string.x39_adj_pasa_25)
        }
        val clave = X39App.agenda.claveCifrado(bh)
            ?: return ctx.getString(R.string.x39_adj_falta_clave)
        val id = nuevoId()
        val tot = (datos.size + TROZO - 1) / TROZO
        val e = EnCurso(id, bh, nombre, tot)
        enCurso[id] = e
        Mensajes.anotarAdjuntoPropio(bh, id, nombre, datos.size.toLong(), clase)
        guardarLocal(id, datos)
        lanzarEnvio(e, id, bh, nombre, mime, datos, clase, clave)
        return null
    }

    /**
     * Manda un adjunto ya guardado en este móvil a otro contacto, con el mismo envío que [enviar].
     * Devuelve el error o null si arrancó.
     */
    @Synchronized
    fun reenviar(bh: String, idAdj: String, nombre: String, mime: String,
                 clase: Clase): String? {
        val datos = abrir(idAdj)
            ?: return ctx.getString(R.string.x39_adj_ya_no_esta_movil)
        val clave = X39App.agenda.claveCifrado(bh)
            ?: return ctx.getString(R.string.x39_adj_falta_clave)
        if (enCurso[idAdj] != null) return ctx.getString(R.string.x39_adj_ya_enviando)
        val tot = (datos.size + TROZO - 1) / TROZO
        val e = EnCurso(idAdj, bh, nombre, tot)
        enCurso[idAdj] = e
        lanzarEnvio(e, idAdj, bh, nombre, mime, datos, clase, clave)
        return null
    }

    /** Envío trozo a trozo en un hilo aparte, compartido por [enviar] y [reenviar]. Se corta si se
     * cancela, si se pierde la línea o si falla el sellado de un trozo. */
    private fun lanzarEnvio(e: EnCurso, id: String, bh: String, nombre: String, mime: String,
                            datos: ByteArray, clase: Clase, clave: ByteArray) {
        Thread {
            try {
                var n = 0
                while (n < e.total) {
                if (synchronized(this) { e.cancelado }) { synchronized(this) { enCurso.remove(id) }
                    Mensajes.adjuntoInterrumpido(e.bh, id); return@Thread }
                if (!(BusUi.enLinea && X39App.nucleo.conectado())) {
                    Log.i(TAG, "sin línea a mitad del envío: queda pendiente")
                    synchronized(this) { enCurso.remove(id) }
                    Mensajes.adjuntoInterrumpido(e.bh, id)
                    return@Thread
                }
                val desde = n * TROZO
                val parte = datos.copyOfRange(desde, minOf(desde + TROZO, datos.size))
                try {
                    val carga = JSONObject().put("v", 1).put("k", "fich")
                        .put("id", id).put("n", n).put("t", e.total)
                        .put("nom", nombre).put("mime", mime).put("tam", datos.size)
                        .put("cl", clase.name).put("d", Base64.encodeToString(parte, Base64.NO_WRAP))
                        .toString().toByteArray(Charsets.UTF_8)
                    val sobre = Mensajeria.cerrar(clave, X39App.identidad.seed, carga)
                    X39App.nucleo.enviarCrudo(JSONObject().put("type", "msg").put("id", "$id#$n")
                        .put("to", bh).put("sobre", sobre).toString())
                } catch (ex: Exception) {
                    Log.e(TAG, "no se pudo sellar el trozo $n", ex)
                    synchronized(this) { enCurso.remove(id) }
                    Mensajes.adjuntoInterrumpido(e.bh, id)
                    return@Thread
                }
                synchronized(this) { e.hechos = ++n }
                avisar(e)
                // Breve pausa entre trozos.
                Thread.sleep(25L)
                }
            } catch (t: Throwable) {
                // Cualquier fallo inesperado deja el envío por interrumpido antes de propagarse.
                synchronized(this) { enCurso.remove(id) }
                Mensajes.adjuntoInterrumpido(e.bh, id)
                throw t
            }
            // A send cancelled, or reported undelivered, after the last check is not marked sent: it
            // stays pending (trozoNoEntregado has already marked it interrupted).
            if (!synchronized(this) { enCurso.remove(id); e.cancelado }) Mensajes.adjuntoEnviado(e.bh, id)
        }.start()
    }

    /**
     * Un trozo de un envío propio no se entregó: el destinatario no está en línea, así que se
     * cancela el resto del envío y el adjunto queda como interrumpido.
     */
    @Synchronized
    fun trozoNoEntregado(idAdj: String) {
        val e = enCurso[idAdj]
        if (e == null) return            // ya terminado o interrumpido
        if (e.entrante) return           // una descarga no es un envío
        Log.i(TAG, "el destinatario no está en línea: paro el envío de $idAdj")
        e.cancelado = true
        enCurso.remove(idAdj)
        Mensajes.adjuntoInterrumpido(e.bh, idAdj)
    }

    /** Cancela un envío o una descarga en curso y suelta lo recibido hasta ahora. Una descarga
     * cancelada se queda anotada como tal, para que los trozos que aún lleguen se descarten. */
    @Synchronized
    fun cancelar(id: String) {
        enCurso[id]?.cancelado = true
        trozosRecibidos.remove(id)
        if (enCurso[id]?.entrante != true) enCurso.remove(id)
    }

    @Synchronized
    fun enCurso(id: String): EnCurso? = enCurso[id]

    /**
     * Llega un trozo ya abierto. Se guarda y se avisa del progreso; con todos los trozos, el
     * adjunto se junta, se guarda en la bóveda y se anota como recibido.
     */
    @Synchronized
    fun trozoRecibido(deBh: String, carga: JSONObject) {
        val id = carga.optString("id", "")
        val n = carga.optInt("n", -1)
        val tot = carga.optInt("t", 0)
        if (id.isEmpty() || n < 0 || tot <= 0) return
        if (!id.all { it in '0'..'9' || it in 'a'..'f' }) return
        if (tot > trozosDe(MAX_BYTES.toLong()) || n >= tot) return
        val e = enCurso.getOrPut(id) {
            EnCurso(id, deBh, carga.optString("nom", "fichero"), tot, entrante = true)
        }
        if (e.cancelado || e.total != tot) return
        val parte = trozosRecibidos.getOrPut(id) { HashMap() }
        val bytes = try { Base64.decode(carga.optString("d", ""), Base64.NO_WRAP) }
                    catch (ex: Exception) { return }
        if (bytes.size > TROZO) return
        parte[n] = bytes
        e.hechos = parte.size
        avisar(e)
        if (parte.size < tot) return
        val bruto = java.io.ByteArrayOutputStream(carga.optInt("tam", 0).coerceIn(1, MAX_BYTES))
        for (i in 0 until tot) bruto.write(parte[i] ?: return)
        trozosRecibidos.remove(id)
        enCurso.remove(id)
        val datos = bruto.toByteArray()
        guardarLocal(id, datos)
        Mensajes.anotarAdjuntoRecibido(deBh, id,
            carga.optString("nom", "fichero"), bruto.size().toLong(),
            runCatching { Clase.valueOf(carga.optString("cl", "DOCUMENTO")) }
                .getOrDefault(Clase.DOCUMENTO),
            carga.optString("mime", "application/octet-stream"))
    }

    private fun guardarLocal(id: String, datos: ByteArray) = Boveda.sellar(ctx, "adj_$id", datos)

    /** El contenido de un adjunto guardado en este móvil. */
    fun abrir(id: String): ByteArray? = Boveda.abrir(ctx, "adj_$id")

    /** Quita el adjunto de la caché de miniaturas y de la bóveda. */
    @Synchronized
    fun borrar(id: String) { cacheMini.remove(id); Boveda.borrar(ctx, "adj_$id") }

    /** Un adjunto está completo si no sigue en curso y ya está en la bóveda. */
    fun completo(id: String): Boolean = enCurso(id) == null && Boveda.abrir(ctx, "adj_$id") != null

    /** Miniatura de una imagen guardada. Primero lee solo las medidas y luego decodifica con
     * muestreo, para no cargar la imagen entera a tamaño real; cachea el resultado.
     * Null si no hay bytes que decodificar. */
    @Synchronized
    fun miniatura(id: String, ladoMax: Int): Bitmap? {
        cacheMini[id]?.let { return it }
        val datos = abrir(id) ?: return null
        return try {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(datos, 0, datos.size, opts)
            var muestreo = 1
            while (opts.outWidth / muestreo > ladoMax * 2 && opts.outHeight / muestreo > ladoMax * 2)
                muestreo *= 2
            BitmapFactory.decodeByteArray(datos, 0, datos.size,
                BitmapFactory.Options().apply { inSampleSize = muestreo })
                ?.also { cacheMini[id] = it }
        } catch (e: Exception) { null }
    }

    /** Decodifica el adjunto entero a un Bitmap a resolución completa. Null si no son bytes de
     * imagen. */
    fun imagen(id: String): Bitmap? = try {
        abrir(id)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    } catch (e: Exception) { null }

    /**
     * Copia el adjunto tal cual a la galería del sistema (MediaStore, en Pictures/x39; Android 10+).
     * Null si salió bien; si no, el motivo para el aviso.
     */
    fun guardarEnGaleria(id: String, nombre: String, mime: String): String? {
        val datos = abrir(id) ?: return ctx.getString(R.string.x39_adj_ya_no_esta)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return ctx.getString(R.string.x39_adj_galeria_permisos)
        return try {
            val v = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, nombre)
                put(MediaStore.Images.Media.MIME_TYPE, mime)
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/x39")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val cr = ctx.contentResolver
            val uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v)
                ?: return ctx.getString(R.string.x39_adj_galeria_no_acepto)
            cr.openOutputStream(uri)?.use { it.write(datos) }
                ?: return ctx.getString(R.string.x39_adj_no_escribir)
            v.clear(); v.put(MediaStore.Images.Media.IS_PENDING, 0)
            cr.update(uri, v, null, null)
            null
        } catch (e: Exception) { e.message ?: e.javaClass.simpleName }
    }

    private fun avisar(e: EnCurso) {
        val o = oyente ?: return
        Handler(Looper.getMainLooper()).post { o.progreso(e) }
    }

    private fun nuevoId() = ByteArray(12).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }
}
