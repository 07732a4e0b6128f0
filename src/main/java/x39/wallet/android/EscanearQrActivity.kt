/*
 * Scans a QR code with the back camera and returns its text to the caller. onCreate builds a
 * column with a header, a hint and a 360 dp preview, then starts the camera. When the camera
 * provider is ready, a preview and an analysis use case are bound to this activity's lifecycle,
 * and frames go to a single-thread executor for ZXing decoding. The first decoded text is returned
 * with RESULT_OK under EXTRA_RESULTADO, and the activity finishes; a volatile flag keeps later
 * frames from delivering a second result.
 */
package x39.wallet.android

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors
import x39.wallet.R

/** Escáner de códigos QR con la cámara (CameraX + análisis ZXing, sin GMS). */
class EscanearQrActivity : BaseActivity() {

    private val ejecutor = Executors.newSingleThreadExecutor()
    private val lector = QRCodeReader()
    /**
     * Written on the analysis thread, and volatile so the write is visible to later reads of the
     * flag.
     */
    @Volatile private var entregado = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.protegerContraCapturas()
        val raiz = Estilo.columna(this).also {
            it.addView(cabecera(getString(R.string.x39w_qr_titulo)))
            it.addView(Estilo.texto(this, getString(R.string.x39w_qr_texto), 12f, Estilo.gris))
        }
        val vista = PreviewView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Estilo.dp(this@EscanearQrActivity, 360))
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
        raiz.addView(vista)
        setContentView(raiz)
        arrancarCamara(vista)
    }

    private fun arrancarCamara(vista: PreviewView) {
        val futuro = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so binding and the error path both happen on the
        // UI thread.
        futuro.addListener({
            try {
                val proveedor = futuro.get()
                val vistaPrevia = Preview.Builder().build().also {
                    it.setSurfaceProvider(vista.surfaceProvider)
                }
                val analisis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analisis.setAnalyzer(ejecutor) { analizar(it) }
                // Clearing earlier bindings first keeps a repeated bind from clashing with use
                // cases that are already attached.
                proveedor.unbindAll()
                proveedor.bindToLifecycle(
                    this, CameraSelector.DEFAULT_BACK_CAMERA, vistaPrevia, analisis)
            } catch (e: Exception) {
                // Any failure during setup shows a notice with the error message, or the exception
                // class name if there is no message, and then closes the screen.
                aviso(getString(R.string.x39w_qr_sin_camara, e.message ?: e::class.java.simpleName))
                finish()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /** Decodifica cada fotograma (luminancia) hasta hallar un QR. */
    private fun analizar(img: ImageProxy) {
        try {
            if (entregado) return
            // Plane 0 holds the luminance (Y) data, which is all the reader needs.
            val plano = img.planes[0]
            val buffer = plano.buffer
            val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
            val fuente = PlanarYUVLuminanceSource(
                bytes, plano.rowStride, img.height, 0, 0, img.width, img.height, false)
            val resultado = try {
                lector.decode(BinaryBitmap(HybridBinarizer(fuente))).text
            } catch (e: ReaderException) {
                null
            } finally {
                // The reader instance is shared across frames, so it is reset after every attempt.
                lector.reset()
            }
            if (resultado != null) {
                // The flag is set before the UI work is posted, so frames that are already queued
                // return early.
                entregado = true
                runOnUiThread {
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_RESULTADO, resultado))
                    finish()
                }
            }
        } finally {
            // Each frame is closed on every path, including early returns and exceptions;
            // otherwise the analyzer would get no new frames.
            img.close()
        }
    }

    override fun onDestroy() {
        // Stops the analysis thread once the activity is destroyed.
        ejecutor.shutdown()
        super.onDestroy()
    }

    companion object {
        /**
         * This is the key under which the caller reads the decoded text.
         */
        const val EXTRA_RESULTADO = "x39.wallet.QR"
    }
}
