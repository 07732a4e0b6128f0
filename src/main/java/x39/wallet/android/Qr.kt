/*
 * Turns an address into a square black-and-white bitmap of its QR code, prefixing the `bitcoin:`
 * scheme so the scanned text is a payment URI.
 */
package x39.wallet.android

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

/** Genera un QR en blanco y negro para una dirección `bitcoin:`. */
object Qr {
    /**
     * `lado` is both the width and height in pixels of the matrix and of the bitmap, so the two
     * always match.
     */
    fun deDireccion(direccion: String, lado: Int): Bitmap {
        // The margin hint keeps the quiet zone to one module, leaving more of the square for the
        // code.
        val matriz: BitMatrix =
            QRCodeWriter()
                .encode(
                    "bitcoin:$direccion",
                    BarcodeFormat.QR_CODE,
                    lado,
                    lado,
                    mapOf(EncodeHintType.MARGIN to 1),
                )
        // RGB_565 is enough because only black and white pixels are ever written.
        val mapa = Bitmap.createBitmap(lado, lado, Bitmap.Config.RGB_565)
        for (x in 0 until lado) {
            for (y in 0 until lado) {
                // One pixel is set per matrix cell; at `lado` 240 that is 57,600 `setPixel` calls.
                mapa.setPixel(x, y, if (matriz[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        return mapa
    }
}
