/*
 * Checks that the QR in the "Mi identidad" dialog, read the way a camera would, yields the app's
 * identity text, and that a button switches it to the encryption key alone. The identity arrives
 * over several QR frames that change with time. Each frame read is fed to a QrPartes.Recolector,
 * and the main looper advances one second between reads until the collector returns the whole
 * text.
 */
package io.livekit.android.sample

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.x39.bolsillo.Mensajeria

@RunWith(RobolectricTestRunner::class)
class IdentidadPropiaTest {

    /** What a camera reads from the QR on screen. */
    private fun leer(qr: ImageView): String {
        val b: Bitmap = (qr.drawable as BitmapDrawable).bitmap
        // getPixels fills ARGB ints row by row, with a stride equal to the width, which is the
        // layout RGBLuminanceSource expects.
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        // PURE_BARCODE lets the reader assume the image holds only the code, unrotated, which fits
        // a bitmap taken straight from the view.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px))),
            mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    @Test
    fun elQrSeLeeComoLaIdentidadPorPartesYElBotonPasaALaClaveSola() {
        val senal = Escenario.servidor()
        Escenario.arrancar(senal)
        val a = Escenario.abrirPrincipal()
        Escenario.pulsar(a, "Mi identidad")
        val dialogo = Escenario.ultimoDialogo()
        val qr = Escenario.vistas(dialogo.window!!.decorView).filterIsInstance<ImageView>()
            .single { it.contentDescription?.startsWith("QR") == true }
        val kem = Escenario.claveCifradoDeLaApp()

        val partes = QrPartes.Recolector()
        var entera: String? = null
        // The loop ends only when anadir returns non-null; if the frames never complete, the test
        // does not finish.
        while (entera == null) {
            entera = partes.anadir(leer(qr))
            shadowOf(a.mainLooper).idleFor(Duration.ofSeconds(1))
        }
        assertEquals(Mensajeria.identidadTexto(kem, X39App.identidad.sigPk), entera)

        Escenario.vistas(dialogo.window!!.decorView).filterIsInstance<android.widget.Button>()
            .single { it.text == "Identidad o solo la clave" }.performClick()
        // After the click a single read is compared, so the key alone is expected to fit in one
        // frame.
        assertEquals(Mensajeria.claveCifradoTexto(kem), leer(qr))
        senal.parar()
    }
}
