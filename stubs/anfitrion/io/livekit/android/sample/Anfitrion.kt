// Stand-in for the app's host (an Android phone): Robolectric runs the app here. It does the
// host's part only: the Android Keystore stand-in, the signalling server stand-in on 127.0.0.1,
// the app's settings pointed at it (as a person would type them), and the system's start of the
// application, of the service the app asks for and of the launcher activity; then it prints what
// the first screen shows and saves a screenshot of it (target/pantalla.png).
// Run by the README's start command (mvn … exec:exec@arrancar), not by the tests.
package io.livekit.android.sample

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.x39.keystore.AlmacenAndroid
import org.x39.senal.ServidorSenal
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Anfitrion {

    @Test
    fun arrancar() {
        AlmacenAndroid.instalar()
        // With a WireGuard key, so the tunnel is registered with the stand-in, not a fixed address.
        val senal = ServidorSenal(System.getProperty("x39.puerto.senal", "0").toInt(), null,
            com.wireguard.crypto.KeyPair().publicKey.toBase64())
        senal.arrancar()
        val url = "ws://127.0.0.1:${senal.puerto()}"
        println("X39: señalización en $url")

        val app = RuntimeEnvironment.getApplication()
        println("X39: ${app.javaClass.name} arrancada (${app.getString(R.string.app_name)})")
        Config.guardar(app, url, "", "")

        // The app asks for its service at start; the system creates it.
        ServicioX39.arrancar(app)
        val intento = shadowOf(app).nextStartedService
        Robolectric.buildService(ServicioX39::class.java, intento).create().startCommand(0, 1)
        println("X39: ${ServicioX39::class.java.simpleName} en marcha")

        val fin = System.currentTimeMillis() + 15_000
        while (!BusUi.enLinea && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        println("X39: motor ${if (BusUi.enLinea) "en línea" else "SIN LÍNEA"} · identidad ${X39App.identidad.bh}")
        val gestor = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        shadowOf(gestor).allNotifications.forEach {
            println("X39: notificación «${it.extras.getCharSequence("android.title")} · ${it.extras.getCharSequence("android.text")}»")
        }
        check(BusUi.enLinea) { "el motor no llegó a estar en línea" }

        // The person taps the app's icon: the launcher activity opens.
        val principal = Robolectric.buildActivity(X39CallActivity::class.java).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        val raiz = principal.window.decorView
        println("X39: primera pantalla (${principal.javaClass.simpleName}):")
        textos(raiz).forEach { println("X39:   $it") }
        captura(raiz, "target/pantalla.png")

        if (System.getProperty("x39.abrir") == "billetera") {
            // The own node's stand-in on 127.0.0.1 with a block mined; the person types its URL into
            // the panel, saves it and unlocks with the phone's PIN (the device's part: accepted).
            val nodo = org.x39.nodo.NodoPropio(0, null, null, 0).apply { arrancar(); minar() }
            shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as android.app.KeyguardManager).setIsDeviceSecure(true)
            pulsar(raiz, "Billetera")
            vistas(raiz).filterIsInstance<EditText>()[0].setText("http://127.0.0.1:${nodo.puerto()}")
            pulsar(raiz, "Guardar")
            pulsar(raiz, "Desbloquear con el PIN o la huella")
            val pedido = shadowOf(principal).nextStartedActivityForResult
            shadowOf(principal).receiveResult(pedido.intent, android.app.Activity.RESULT_OK, null)
            val hasta = System.currentTimeMillis() + 15_000
            while (textos(raiz).none { it.contains("bloques ") } && System.currentTimeMillis() < hasta) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            println("X39: panel del nodo:")
            textos(raiz).forEach { println("X39:   $it") }
            captura(raiz, "target/billetera.png")
            nodo.parar()
        }
        if (System.getProperty("x39.abrir") == "ajustes") {
            pulsar(raiz, "Ajustes")
            println("X39: pestaña de ajustes:")
            textos(raiz).forEach { println("X39:   $it") }
            captura(raiz, "target/ajustes.png")
        }
        if (System.getProperty("x39.abrir") == "chat") {
            // A second phone (the project's own classes) comes online; the person pastes its
            // identity into the contacts tab, saves it, compares the fingerprints and taps «Mensaje».
            val segundo = SegundoTelefono(senal).apply { conectar() }
            val campos = vistas(raiz).filterIsInstance<EditText>()
            campos[0].setText("Segundo")
            campos[1].setText(org.x39.bolsillo.Mensajeria.identidadTexto(segundo.kemPk, segundo.yo.sigPk))
            pulsar(raiz, "Guardar contacto")
            (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog)
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            pulsar(raiz, "Mensaje")
            val intento = shadowOf(principal).nextStartedActivity
            val chat = Robolectric.buildActivity(X39ChatActivity::class.java, intento).setup().visible().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("X39: conversación (${chat.javaClass.simpleName}):")
            textos(chat.window.decorView).forEach { println("X39:   $it") }
            captura(chat.window.decorView, "target/chat.png")
            segundo.nucleo.parar()
        }
        if (System.getProperty("x39.abrir") == "cartera") {
            // The own node's stand-in as the wallet's own Electrum server (the person sets it in the
            // node settings), then from the BILLETERA tab the person opens the wallet, creates one
            // (reads the 12 words, types the one asked for, protects the seed with a touch: the
            // fingerprint is the device's part) and lands on the wallet's home screen.
            val nodo = org.x39.nodo.NodoPropio(0, null, org.x39.nodo.NodoPropio.DIRECCION_POOL_DEFECTO, 0).apply { arrancar() }
            x39.wallet.android.Huella.preparar()
            x39.wallet.android.EscenarioBilletera.usarNodo(nodo)
            pulsar(raiz, "Billetera")
            pulsar(raiz, "Abrir la billetera")
            val hub = x39.wallet.android.EscenarioBilletera.abrir(
                x39.wallet.android.BilleteraActivity::class.java, shadowOf(principal).nextStartedActivity)
            x39.wallet.android.EscenarioBilletera.crearBilletera(hub)
            x39.wallet.android.EscenarioBilletera.esperar(20) { textos(hub.get().window.decorView).any { it.contains("sat") } }
            println("X39: billetera (${hub.get().javaClass.simpleName}):")
            textos(hub.get().window.decorView).forEach { println("X39:   $it") }
            captura(hub.get().window.decorView, "target/cartera.png")
            enIdioma(principal, x39.wallet.android.BilleteraActivity::class.java)
            nodo.parar()
        } else enIdioma(principal, null)
        senal.parar()
    }

    /**
     * With -Dx39.idioma=NAME (as the menu writes it: English, 中文, 日本語, العربية, Español), the
     * person chooses that language in AJUSTES → «Idioma»; the host puts the app's language into the
     * configuration, as a phone does, and the main screen (and [otra], when given) opens again in it.
     */
    private fun enIdioma(principal: X39CallActivity, otra: Class<out android.app.Activity>?) {
        val nombre = System.getProperty("x39.idioma").orEmpty().ifEmpty { return }
        val raiz = principal.window.decorView
        pulsar(raiz, principal.getString(R.string.x39_nav_ajustes))
        Escenario.elegirIdioma(principal, principal.getString(R.string.x39_idioma), nombre)
        shadowOf(Looper.getMainLooper()).idle()
        Escenario.aplicarIdioma()
        listOfNotNull(X39CallActivity::class.java, otra).forEachIndexed { i, clase ->
            val a = Robolectric.buildActivity(clase).setup().visible().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("X39: ${clase.simpleName} en $nombre:")
            textos(a.window.decorView).forEach { println("X39:   $it") }
            captura(a.window.decorView, "target/idioma$i.png")
        }
    }

    private fun captura(raiz: View, ruta: String) {
        raiz.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY))
        raiz.layout(0, 0, 1080, 2280)
        val imagen = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(imagen))
        val png = File(ruta).absoluteFile
        png.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("X39: captura en $png")
    }

    private fun vistas(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())

    private fun pulsar(raiz: View, texto: String) {
        vistas(raiz).first { it is Button && it.text == texto }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun textos(v: View): List<String> =
        (if (v is TextView && v.text.isNotBlank()) listOf(v.text.toString()) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { textos(g.getChildAt(it)) } } ?: emptyList())

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val r = JUnitCore.runClasses(Anfitrion::class.java)
            r.failures.forEach { println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
