/*
 * Builds the receive screen in code as a single column holding a QR image, a selectable address
 * text and two buttons. The nested function `nueva` asks the repository for a fresh address inside
 * `lanzar`, then writes it to the local `actual`, the text view and the QR image. The copy button
 * reads that same `actual`, so the three stay in step. The first address is requested only after
 * the content view is set.
 */
package x39.wallet.android

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import x39.wallet.R

/** Pantalla «Recibir»: dirección con QR y copia al portapapeles. */
class RecibirActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val v = Estilo.columna(this)
        v.addView(cabecera(getString(R.string.x39w_rec_titulo)))
        val qr =
            ImageView(this).apply {
                adjustViewBounds = true
                setPadding(0, Estilo.dp(this@RecibirActivity, 8), 0, Estilo.dp(this@RecibirActivity, 8))
            }
        val texto =
            TextView(this).apply {
                textSize = 13f
                setTextColor(Estilo.claro)
                setTextIsSelectable(true)
            }
        v.addView(qr)
        v.addView(texto)

        // Starts empty, so the copy button does nothing until the first address has arrived.
        var actual = ""
        fun nueva() {
            lanzar {
                actual = repo.nuevaDireccion()
                texto.text = actual
                // The QR side is 240 dp converted to pixels for this screen's density.
                qr.setImageBitmap(Qr.deDireccion(actual, Estilo.dp(this@RecibirActivity, 240)))
            }
        }

        v.addView(Estilo.texto(this, getString(R.string.x39w_rec_texto), sp = 12f, color = Estilo.gris))
        v.addView(
            Estilo.boton(this, getString(R.string.x39w_rec_copiar)) {
                if (actual.isNotEmpty()) {
                    // The service lookup can yield null; the safe call then skips the copy, but
                    // the notice below is still shown.
                    val portapapeles = ContextCompat.getSystemService(this, ClipboardManager::class.java)
                    portapapeles?.setPrimaryClip(ClipData.newPlainText(getString(R.string.x39w_rec_etiqueta), actual))
                    aviso(getString(R.string.x39w_rec_copiada))
                }
            },
        )
        // Each tap asks the repository for another address and replaces both the text and the QR.
        v.addView(Estilo.boton(this, getString(R.string.x39w_rec_otra), primario = false) { nueva() })
        setContentView(Estilo.envolver(this, v))
        nueva()
    }
}
