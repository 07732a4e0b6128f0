package x39.wallet.android

import android.app.AlertDialog
import android.content.ClipboardManager
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.x39.keystore.AlmacenAndroid
import org.x39.nodo.NodoPropio
import x39.wallet.android.EscenarioBilletera.avisa
import x39.wallet.android.EscenarioBilletera.escribir
import x39.wallet.android.EscenarioBilletera.muestra
import x39.wallet.android.EscenarioBilletera.pulsar
import x39.wallet.android.EscenarioBilletera.siguiente
import x39.wallet.android.EscenarioBilletera.textos
import x39.wallet.android.EscenarioBilletera.volver

/** On an open wallet: receiving (address, QR, copy, another) and recovering the seed's key once the device invalidated it. */
@RunWith(RobolectricTestRunner::class)
class RecibirYRecuperarTest {
    private lateinit var nodo: NodoPropio

    @Before fun preparar() {
        EscenarioBilletera.preparar()
        nodo = EscenarioBilletera.nodo()
        EscenarioBilletera.usarNodo(nodo)
    }

    @After fun parar() = nodo.parar()

    /** What the screen's QR reads (read as the whole image is the code, margin included). */
    private fun qr(a: android.app.Activity): String {
        // The screen must hold exactly one ImageView whose drawable is a BitmapDrawable; otherwise
        // single or the cast throws.
        val b = (EscenarioBilletera.vistas(a.window.decorView).filterIsInstance<ImageView>().single().drawable as BitmapDrawable).bitmap
        // The pixels come out as ARGB ints, row after row with a stride of the bitmap's width,
        // which is the layout RGBLuminanceSource reads.
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        // Decoding throws when no code is found, so an unreadable image fails the test instead of
        // returning text.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px))), mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    private fun portapapeles() = EscenarioBilletera.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun recibirMuestraLaDireccionYSuQrLaCopiaDaOtraYLoPagadoALaAnteriorTambienLlega() {
        val (hub, frase) = EscenarioBilletera.crearBilletera()
        // These are the phrase's first two addresses as the scenario helper computes them, which
        // the screen is checked against.
        val suyas = EscenarioBilletera.direcciones(frase, 2)
        pulsar(hub.get(), "Recibir")
        val r = siguiente(hub, RecibirActivity::class.java)
        val a = r.get()
        assertTrue(textos(a).toString(), muestra(a, suyas[0]))
        // The QR carries the address as a bitcoin: URI, while the clipboard gets the bare address.
        assertEquals("bitcoin:${suyas[0]}", qr(a))
        pulsar(a, "Copiar la dirección")
        assertTrue(avisa("Dirección copiada"))
        assertEquals(suyas[0], portapapeles())
        pulsar(a, "Otra dirección")
        assertTrue(muestra(a, suyas[1]))
        assertEquals("bitcoin:${suyas[1]}", qr(a))
        pulsar(a, "Copiar la dirección")
        assertEquals(suyas[1], portapapeles())
        // The payer used the first address after all: it arrives too.
        nodo.pagar(suyas[0], 30_000)
        // 30.000 to the first address plus 20.000 to the second make the 50.000 that the home
        // screen must show as confirmed.
        nodo.pagar(suyas[1], 20_000)
        nodo.minar()
        // No «Sincronizar» tap follows: the test expects the home screen to show both payments
        // once the person is back on it.
        EscenarioBilletera.atras(a)
        volver(r, hub)
        assertTrue(textos(hub.get()).toString(), muestra(hub.get(), "Confirmado: 50.000 sat · Pendiente: 0 sat"))
    }

    @Test
    fun conLaClaveInvalidadaFirmarLlevaAEscribirLaFraseQueLaVuelveAProteger() {
        val (hub, frase) = EscenarioBilletera.crearBilletera()
        // The new wallet yields one address here, and single throws on any other count.
        nodo.pagar(EscenarioBilletera.direcciones(frase).single(), 80_000)
        nodo.minar()
        // The person taps «Sincronizar» once the screen shows the node connected.
        assertTrue(muestra(hub.get(), "Conectado · bloque"))
        pulsar(hub.get(), "Sincronizar")
        assertTrue(muestra(hub.get(), "Confirmado: 80.000 sat"))
        // The device invalidates the seed's key (a new fingerprint enrolled).
        AlmacenAndroid.invalidar(EscenarioBilletera.ALIAS_SEMILLA)
        pulsar(hub.get(), "Enviar")
        val enviar = siguiente(hub, EnviarActivity::class.java)
        val e = enviar.get()
        escribir(e, "Dirección de destino", NodoPropio.DIRECCION_POOL_DEFECTO)
        escribir(e, "Importe (sat)", "25000")
        escribir(e, "Comisión (sat/vB)", "2")
        pulsar(e, "Revisar")
        assertTrue(muestra(e, "Revisa el envío"))
        pulsar(e, "Firmar y enviar")
        // With the key invalidated, «Firmar y enviar» must open a dialog whose positive button
        // leads to typing the phrase; checkNotNull fails the test if no dialog appeared.
        val d = checkNotNull(EscenarioBilletera.dialogo())
        assertEquals("Escribir las 12 palabras", d.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The recovery screen is started from the send screen, so returning lands back on e with
        // the send already typed.
        val rec = siguiente(enviar, CrearRestaurarActivity::class.java)
        val a = rec.get()
        assertTrue(muestra(a, "Recuperar la clave"))
        // A fresh phrase that is not the stored seed must be refused, with a toast.
        escribir(a, "palabra1 palabra2 … palabra12", EscenarioBilletera.fraseNueva())
        pulsar(a, "Comprobar y proteger")
        assertTrue(avisa("Las palabras no coinciden con la semilla guardada"))
        escribir(a, "palabra1 palabra2 … palabra12", frase)
        pulsar(a, "Comprobar y proteger")
        // Protecting the seed again needs the fingerprint touch.
        EscenarioBilletera.tocar()
        assertTrue(avisa("Semilla protegida de nuevo"))
        volver(rec, enviar)
        // Signing now reads the seed under the new key.
        pulsar(e, "Firmar y enviar")
        // Signing reads the seed under the new key, so it asks for a touch again.
        EscenarioBilletera.tocar()
        assertTrue(textos(e).toString(), muestra(e, "Estado: enviada"))
    }
}
