/*
 * Stores profile photos as JPEG bytes through Boveda: the user's own photo under one fixed name,
 * and each contact's photo under "foto_" plus its bh. A synchronized cache holds the decoded
 * bitmaps. init must run first, because cargar returns null until ctx is set. A picked image goes
 * through limpiarYReducir, which fixes rotation, crops a centred square and re-encodes it small;
 * it is then size-checked, stored, and reported to oyente. repartir and recibida carry the user's
 * photo to contacts and store the photos contacts send back.
 */
package io.livekit.android.sample

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import java.io.ByteArrayOutputStream
import java.util.HashMap

object Fotos {

    /**
     * The listener gets null when the user's own photo changed, and the contact's bh when a
     * received photo changed.
     */
    fun interface Oyente { fun fotoCambio(bh: String?) }
    var oyente: Oyente? = null

    private const val MIA = "foto_mia"
    private const val LADO = 384
    private const val CALIDAD = 75
    const val MAX_BYTES = 120 * 1024

    private lateinit var ctx: Context
    /**
     * A null value is cached on purpose: it records that the name has no photo or could not be
     * decoded, so cargar does not read Boveda again.
     */
    private val enMemoria = HashMap<String, Bitmap?>()

    @Synchronized
    fun init(c: Context) { if (!::ctx.isInitialized) ctx = c.applicationContext }

    fun mia(): Bitmap? = cargar(MIA)
    fun de(bh: String): Bitmap? = cargar("foto_$bh")

    @Synchronized
    private fun cargar(nombre: String): Bitmap? {
        if (!::ctx.isInitialized) return null
        // containsKey is needed because the stored value can be null, which must still count as a
        // cache hit.
        if (enMemoria.containsKey(nombre)) return enMemoria[nombre]
        val b = Boveda.abrir(ctx, nombre)
        // Undecodable bytes become a cached null and are not retried until guardar changes that
        // name.
        val bmp = b?.let { try { BitmapFactory.decodeByteArray(it, 0, it.size) } catch (e: Exception) { null } }
        enMemoria[nombre] = bmp
        return bmp
    }

    /** null borra. */
    @Synchronized
    private fun guardar(nombre: String, jpeg: ByteArray?) {
        // Deleting caches null, meaning known absent. Storing drops the cache entry instead, so
        // the next cargar decodes the new bytes.
        if (jpeg == null) { Boveda.borrar(ctx, nombre); enMemoria[nombre] = null }
        else { Boveda.sellar(ctx, nombre, jpeg); enMemoria.remove(nombre) }
    }

    fun ponerMia(uri: Uri): String? {
        return try {
            val jpeg = limpiarYReducir(uri) ?: return ctx.getString(R.string.x39_fotos_no_leer)
            // Returns a localized message on failure; a null result means the photo was saved.
            if (jpeg.size > MAX_BYTES) return ctx.getString(R.string.x39_fotos_grande)
            guardar(MIA, jpeg)
            oyente?.fotoCambio(null)
            null
        } catch (e: Exception) { e.message ?: e.javaClass.simpleName }
    }

    fun quitarMia() {
        guardar(MIA, null); oyente?.fotoCambio(null); repartir(null)
    }

    private fun limpiarYReducir(uri: Uri): ByteArray? {
        val src = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
        val rotacion = orientacion(uri)
        val rotado = if (rotacion != 0f) {
            val m = Matrix().apply { postRotate(rotacion) }
            Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        } else src
        // Example: a 4000x3000 image gives lado 3000 and offsets (500, 0), so the crop is the
        // centred 3000x3000 square.
        val lado = minOf(rotado.width, rotado.height)
        val recortado = Bitmap.createBitmap(
            rotado, (rotado.width - lado) / 2, (rotado.height - lado) / 2, lado, lado)
        val final = Bitmap.createScaledBitmap(recortado, LADO, LADO, true)
        val out = ByteArrayOutputStream()
        final.compress(Bitmap.CompressFormat.JPEG, CALIDAD, out)
        return out.toByteArray()
    }

    private fun orientacion(uri: Uri): Float {
        return try {
            // The ExifInterface InputStream constructor needs API 24, so older devices skip
            // rotation.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return 0f
            // A second stream is opened because the decoding stream in limpiarYReducir was already
            // consumed.
            ctx.contentResolver.openInputStream(uri)?.use { st ->
                val exif = ExifInterface(st)
                when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } ?: 0f
        } catch (e: Exception) { 0f }
    }

    /** Manda la mía (o quita si es null) a todos los verificados que pueden recibir mensajes. */
    fun repartir(jpeg: ByteArray? = Boveda.abrir(ctx, MIA)) {
        for (c in X39App.agenda.todos()) {
            if (c.verificado && c.puedeRecibirMensajes()) Mensajes.enviarFoto(c.bh, jpeg)
        }
    }

    /**
     * Uses the same filter as repartir, so the count matches the contacts repartir would send to.
     */
    fun cuantosVerificados(): Int =
        X39App.agenda.todos().count { it.verificado && it.puedeRecibirMensajes() }

    @Synchronized
    fun recibida(bh: String, jpeg: ByteArray?) {
        guardar("foto_$bh", jpeg); oyente?.fotoCambio(bh)
    }

    fun borrarDe(bh: String) { guardar("foto_$bh", null) }
}
