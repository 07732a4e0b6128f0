/*
 * Drives the settings tab's photo picker from start to finish. A picture chosen through a
 * hand-delivered activity result is stored locally at 384 by 384 and sent to the verified second
 * phone. Removing it then sends a photo message with no picture data. The second phone's
 * `abiertos` queue gives pairs whose second element is the opened JSON payload, in arrival order,
 * so the sent photo must be polled before the removal.
 */
package io.livekit.android.sample

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes Bitmap compress and decode real pixels, so the width checks on the
 * scaled JPEG are meaningful.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FotoPropiaTest {

    @Test
    fun unaFotoElegidaQuedaEn384YLlegaALosVerificadosYQuitarlaTambien() {
        val (senal, segundo) = Escenario.conSegundo()
        // Marking the second phone verified makes it the one recipient counted in the toast "1
        // contacto verificado".
        X39App.agenda.marcarVerificado(segundo.yo.bh, true)
        val a = Escenario.abrirPrincipal(Pestana.AJUSTES)
        val foto = File(a.cacheDir, "retrato.jpg")
        // The source is 1200 by 900, larger than 384 and not square, so the two 384 assertions
        // show a 4:3 picture was brought down to a 384 square.
        foto.outputStream().use { Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }

        Escenario.pulsar(a, "Poner foto")
        val pedido = shadowOf(a).nextStartedActivityForResult
        // The picker's result is delivered by hand through the shadow, answering the request the
        // button started with a file URI.
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(foto)))
        assertEquals(384, Fotos.mia()!!.width)
        assertEquals(384, Fotos.mia()!!.height)
        assertEquals("Foto enviada a 1 contacto verificado", Escenario.ultimoToast())
        val llegada = segundo.abiertos.poll(10, TimeUnit.SECONDS)!!.second
        assertEquals("foto", llegada.getString("k"))
        // "d" carries the JPEG as Base64; decoding it shows the copy sent is the scaled one as
        // well.
        val jpeg = java.util.Base64.getDecoder().decode(llegada.getString("d"))
        assertEquals(384, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)

        Escenario.pulsar(a, "Quitar foto")
        Escenario.botonDialogo(AlertDialog.BUTTON_POSITIVE)
        val quitada = segundo.abiertos.poll(10, TimeUnit.SECONDS)!!.second
        assertEquals("foto", quitada.getString("k"))
        // A removal uses the same "foto" kind, only without "d".
        assertFalse(quitada.has("d"))
        assertTrue(Fotos.mia() == null)
        senal.parar()
    }
}
