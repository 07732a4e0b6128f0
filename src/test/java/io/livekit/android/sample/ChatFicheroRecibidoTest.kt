/*
 * Has the second phone send a photo, a document and a partial download, each in sealed chunks. The
 * photo shows as a thumbnail whose tap opens a dialog. The document opens through an ACTION_VIEW
 * intent with its type and bytes. A download cancelled after its first chunk does not start again
 * when chunks arrive later.
 */
package io.livekit.android.sample

import android.content.Intent
import android.widget.ImageView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChatFicheroRecibidoTest {

    @Test
    fun unaFotoRecibidaSeVeEnMiniaturaYUnDocumentoSeAbre() {
        val (senal, segundo) = Escenario.conSegundo()
        val chat = Escenario.abrirChat(segundo.yo.bh)
        val imagen = java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val jpeg = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(imagen, "jpg", it) }.toByteArray()
        segundo.mandarFichero("a1b2c3", "playa.jpg", "image/jpeg", "FOTO", jpeg)
        val documento = "Acta de la reunión".toByteArray()
        segundo.mandarFichero("d4e5f6", "acta.txt", "text/plain", "DOCUMENTO", documento)
        // A document's row text starts with its file name.
        assertTrue(Escenario.esperar { Escenario.textos(chat).any { it.startsWith("acta.txt") } })

        val mini = Escenario.vistas(chat.window.decorView).filterIsInstance<ImageView>()
            .single { it.contentDescription == "Ver foto" }
        assertNotNull(mini.drawable)
        (mini.parent as android.view.View).performClick()
        assertNotNull(ShadowDialog.getLatestDialog())

        // Rows are tagged with their message id, so the document's row is found through its stored
        // message.
        Escenario.vistas(chat.window.decorView).first { it.tag == Mensajes.conversacion(segundo.yo.bh).single { m -> m.adjNombre == "acta.txt" }.id }
            .performClick()
        val ver = shadowOf(chat).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, ver.action)
        assertEquals("text/plain", ver.type)
        // The intent's Uri must yield exactly the bytes that were sent.
        assertArrayEquals(documento, chat.contentResolver.openInputStream(ver.data!!)!!.readBytes())

        // A download cancelled halfway does not start again with the chunks still arriving.
        val datos = ByteArray(48 * 1024 + 10) { it.toByte() }
        // Only chunk 0 is sent, so the download is left at one chunk done.
        segundo.mandarFichero("c0ffee", "grande.bin", "application/octet-stream", "DOCUMENTO", datos, 0)
        assertTrue(Escenario.esperar { Adjuntos.enCurso("c0ffee")?.hechos == 1 })
        Adjuntos.cancelar("c0ffee")

        // The rest arrives after the cancel: chunk 1, and chunk 0 once more.
        segundo.mandarFichero("c0ffee", "grande.bin", "application/octet-stream", "DOCUMENTO", datos, 1, 0)
        // A text sent after the chunks. Waiting for it gives the earlier chunks time to be handled
        // before the checks.
        segundo.mandar("r-7", org.json.JSONObject().put("v", 1).put("k", "txt").put("t", "¿Te llegó?"))
        assertTrue(Escenario.esperar { Mensajes.conversacion(segundo.yo.bh).any { it.texto == "¿Te llegó?" } })
        // The check passes if the entry is gone or if it is still marked cancelled.
        assertTrue(Adjuntos.enCurso("c0ffee")?.cancelado ?: true)
        assertTrue(Mensajes.conversacion(segundo.yo.bh).none { it.adjunto == "c0ffee" })
        senal.parar()
    }
}
