package io.livekit.android.sample

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer

/**
 * Limpieza de vídeos antes de enviarlos: las pistas de vídeo y audio pasan, muestra a muestra, a
 * un MP4 nuevo; los metadatos del original (lugar, fecha, aparato) no pasan.
 */
object Videos {

    sealed class Resultado {
        class Limpio(val datos: ByteArray) : Resultado()
        class Fallo(val motivo: String) : Resultado()
    }

    fun limpiar(c: Context, uri: Uri, max: Int): Resultado {
        val salida = File.createTempFile("x39_video", ".mp4", c.cacheDir)
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(c, uri, null)
            muxer = MediaMuxer(salida.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val pistas = HashMap<Int, Int>()
            for (i in 0 until extractor.trackCount) {
                val formato = extractor.getTrackFormat(i)
                val mime = formato.getString(android.media.MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/") || mime.startsWith("audio/")) {
                    extractor.selectTrack(i)
                    pistas[i] = muxer.addTrack(formato)
                }
            }
            if (pistas.isEmpty()) return Resultado.Fallo(c.getString(R.string.x39_video_sin_pista))
            muxer.start()
            val buffer = ByteBuffer.allocate(2 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()
            var muestras = 0
            while (true) {
                val n = extractor.readSampleData(buffer, 0)
                if (n < 0) break
                val destino = pistas[extractor.sampleTrackIndex] ?: run { extractor.advance(); continue }
                info.set(0, n, extractor.sampleTime, extractor.sampleFlags)
                muxer.writeSampleData(destino, buffer, info)
                muestras++
                extractor.advance()
            }
            if (muestras == 0) return Resultado.Fallo(c.getString(R.string.x39_video_sin_muestras))
            muxer.stop()
            if (salida.length() > max) return Resultado.Fallo(c.getString(R.string.x39_video_pasa_25))
            return Resultado.Limpio(salida.readBytes())
        } catch (e: Exception) {
            return Resultado.Fallo(e.message ?: e.javaClass.simpleName)
        } finally {
            runCatching { muxer?.release() }
            extractor.release()
            salida.delete()
        }
    }
}
