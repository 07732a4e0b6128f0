/*
 * Checks Videos.limpiar, which builds a new video from the tracks an extractor finds. The input
 * file starts with a container-like header carrying location and maker text, and
 * ShadowMediaExtractor is told which track and samples the file holds. The clean result must not
 * contain that text. A 10-byte limit fails with the size message, and a file whose only track is
 * text/plain fails with the no-track message.
 */
package io.livekit.android.sample

import android.media.MediaFormat
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideosTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The device's demuxer part: what the extractor finds in [f]. */
    private fun pistas(f: File, vararg formatos: MediaFormat, muestras: ByteArray) {
        // The shadow extractor keys tracks by data source, so this source is built from the same
        // file URI that limpiar receives.
        val fuente = DataSource.toDataSource(app, Uri.fromFile(f), null)
        formatos.forEach { ShadowMediaExtractor.addTrack(fuente, it, muestras) }
    }

    @Test
    fun copiaLasPistasSinLosMetadatosYSinPistasFalla() {
        // Deterministic samples: byte i is i × 7 truncated to 8 bits.
        val muestras = ByteArray(4096) { (it * 7).toByte() }
        // The metadata text exists only in the raw file bytes; the extractor is given just the
        // samples.
        val video = File(app.cacheDir, "con-metadatos.mp4").apply {
            writeBytes("ftypisom....moov udta ©xyz+40.4168-003.7038 ©mak Telefono".toByteArray() + muestras)
        }
        pistas(video, MediaFormat.createVideoFormat("video/avc", 320, 240), muestras = muestras)
        val r = Videos.limpiar(app, Uri.fromFile(video), Adjuntos.MAX_BYTES)
        assertTrue(r.javaClass.simpleName, r is Videos.Resultado.Limpio)
        val limpio = String((r as Videos.Resultado.Limpio).datos, Charsets.ISO_8859_1)
        assertFalse(limpio.contains("+40.4168-003.7038"))
        assertFalse(limpio.contains("Telefono"))

        // A limit of 10 bytes is far below the size of the copy, so the size failure is expected.
        val pequeno = Videos.limpiar(app, Uri.fromFile(video), 10)
        assertEquals(app.getString(R.string.x39_video_pasa_25), (pequeno as Videos.Resultado.Fallo).motivo)

        val sinPistas = File(app.cacheDir, "texto.mp4").apply { writeText("no es un vídeo") }
        pistas(sinPistas, MediaFormat().apply { setString(MediaFormat.KEY_MIME, "text/plain") }, muestras = muestras)
        val f = Videos.limpiar(app, Uri.fromFile(sinPistas), Adjuntos.MAX_BYTES)
        assertEquals(app.getString(R.string.x39_video_sin_pista), (f as Videos.Resultado.Fallo).motivo)
    }
}
