/*
 * Sends attachments from the chat screen and checks what the second phone puts back together. A
 * photo is sent only after a confirm dialog, and it arrives without the EXIF marker text planted
 * in it. A 600 KiB document arrives byte for byte with its name. A 3 MiB document is cancelled
 * while its progress shows, and it never arrives complete. The helper elegir plays the attach menu
 * and the system picker, so each send starts from a real file in the cache directory.
 */
package io.livekit.android.sample

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChatAdjuntosTest {

    /** The system picker's part: the chosen file comes back to the screen. */
    private fun elegir(chat: X39ChatActivity, opcion: String, fichero: File) {
        // The menu's options are matched by their text, not by their position.
        Escenario.pulsar(chat, "Adjuntar")
        val lista = (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView
        lista.performItemClick(null, (0 until lista.count).first { lista.getItemAtPosition(it) == opcion }, 0)
        val pedido = shadowOf(chat).nextStartedActivityForResult
        shadowOf(chat).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(fichero)))
    }

    /** A JPEG whose EXIF block carries a place. */
    private fun fotoConExif(dir: File): File {
        val imagen = java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val jpeg = ByteArrayOutputStream().also { javax.imageio.ImageIO.write(imagen, "jpg", it) }.toByteArray()
        // ISO-8859-1 maps each character to one byte, so the marker can later be searched for in
        // the received bytes.
        val exif = "Exif\u0000\u0000GPS-CALLE-SECRETA-39".toByteArray(Charsets.ISO_8859_1)
        // An APP1 segment is the FF E1 marker followed by a big-endian length that counts its own
        // two bytes. Here 6 + 20 = 26 bytes of data gives a length of 28, written as 00 1C.
        val app1 = byteArrayOf(0xFF.toByte(), 0xE1.toByte(), ((exif.size + 2) shr 8).toByte(), (exif.size + 2).toByte()) + exif
        // The segment goes right after the two-byte start-of-image marker and before the rest of
        // the encoder's output.
        return File(dir, "foto.jpg").apply { writeBytes(jpeg.copyOfRange(0, 2) + app1 + jpeg.copyOfRange(2, jpeg.size)) }
    }

    @Test
    fun unaFotoSaleSinExifYUnDocumentoEnTrozosConProgresoYSePuedeCancelar() {
        val (senal, segundo) = Escenario.conSegundo()
        val chat = Escenario.abrirChat(segundo.yo.bh)

        elegir(chat, "Foto", fotoConExif(chat.cacheDir))
        // Photos wait for this confirmation. The documents below go out without it.
        Escenario.botonDialogo(android.app.AlertDialog.BUTTON_POSITIVE)
        val (foto, bytesFoto) = segundo.ficheroRecibido()!!
        assertEquals("FOTO", foto.getString("cl"))
        assertFalse(String(bytesFoto, Charsets.ISO_8859_1).contains("GPS-CALLE-SECRETA-39"))

        // A fixed seed makes the content repeatable between runs.
        val datos = ByteArray(600 * 1024).also { Random(39).nextBytes(it) }
        elegir(chat, "Documento", File(chat.cacheDir, "informe.pdf").apply { writeBytes(datos) })
        val (doc, bytesDoc) = segundo.ficheroRecibido()!!
        assertEquals("informe.pdf", doc.getString("nom"))
        assertArrayEquals(datos, bytesDoc)

        // Cancel while the chunks go out: the rest does not.
        val grande = ByteArray(3 * 1024 * 1024).also { Random(40).nextBytes(it) }
        elegir(chat, "Documento", File(chat.cacheDir, "grande.bin").apply { writeBytes(grande) })
        // A progress text ending in " %" shows the upload is under way before Cancel is pressed.
        assertTrue(Escenario.esperar { Escenario.textos(chat).any { it.endsWith(" %") } })
        Escenario.pulsar(chat, "Cancelar")
        // Three seconds without every chunk means ficheroRecibido gives up and returns null.
        assertNull(segundo.ficheroRecibido(3))
        // The cancelled message stays in the conversation, still pending.
        assertNotNull(Mensajes.conversacion(segundo.yo.bh).single { it.adjNombre == "grande.bin" }
            .takeIf { it.estado == Mensajes.Estado.PENDIENTE })
        senal.parar()
    }
}
