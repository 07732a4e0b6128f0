package x39.wallet.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.nio.ByteBuffer
import java.security.KeyStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.x39.keystore.AlmacenAndroid
import org.x39.nodo.NodoPropio
import x39.wallet.Billetera
import x39.wallet.Red
import x39.wallet.nuevaSemilla

/**
 * The host's and the person's part in the wallet screen tests: a fresh phone (the Keystore stand-in
 * with no keys, a fingerprint enrolled, the app's wallet repository as a new process builds it),
 * the own node stand-in on 127.0.0.1, and taps and typing on the screens.
 */
object EscenarioBilletera {
    /** The seed key's alias in this edition (mainnet profile). */
    const val ALIAS_SEMILLA = "x39-wallet-semilla-mainnet"
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** A fresh phone. Call first in each test. */
    fun preparar() {
        AlmacenAndroid.instalar()
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.let { ks -> ks.aliases().toList().forEach(ks::deleteEntry) }
        Huella.preparar()
        WalletRepository.fijarParaPruebas(WalletRepository(app))
    }

    /** The own node stand-in, started (the caller stops it). */
    fun nodo(): NodoPropio = NodoPropio(0, null, NodoPropio.DIRECCION_POOL_DEFECTO, 0).apply { arrancar() }

    fun url(n: NodoPropio) = "tcp://127.0.0.1:${n.puertoElectrum()}"

    fun urlTls(n: NodoPropio) = "ssl://127.0.0.1:${n.puertoElectrumTls()}"

    /** 12 words of a wallet made elsewhere (the bindings' own seed). */
    fun fraseNueva(): String = nuevaSemilla().use { s -> String(ByteArray(s.longitud().toInt()) { s.byteEn(it.toUInt()).toByte() }) }

    /** The first [n] receive addresses of the words [frase] (a wallet made elsewhere from them). */
    fun direcciones(frase: String, n: Int = 1): List<String> {
        val f = File.createTempFile("otra", ".json").apply { delete() }
        val b = Billetera.crear(frase.toByteArray().let { ByteBuffer.allocateDirect(it.size).put(it).flip() as ByteBuffer }, Red.MAINNET, f.path)
        return List(n) { b.nuevaDireccion().direccion }.also { b.close(); f.delete() }
    }

    /** A screen as the system starts it. */
    fun <A : Activity> abrir(clase: Class<A>, intento: Intent? = null): ActivityController<A> =
        Robolectric.buildActivity(clase, intento).setup().also { idle() }

    /** The screen [desde] asked for, started as the system starts it; [desde] goes to the background. */
    fun <A : Activity> siguiente(desde: ActivityController<*>, clase: Class<A>): ActivityController<A> {
        idle()
        val i = checkNotNull(shadowOf(desde.get()).nextStartedActivity) { "no se abrió ninguna pantalla" }
        check(i.component?.className == clase.name) { "se abrió ${i.component}" }
        desde.pause().stop()
        return abrir(clase, i)
    }

    /** [hija] has finished: it goes away and [madre] comes back to the front. */
    fun volver(hija: ActivityController<*>, madre: ActivityController<*>) {
        check(esperar { hija.get().isFinishing }) { "la pantalla no se cerró: ${textos(hija.get())}" }
        hija.pause().stop().destroy()
        madre.restart().start().resume()
        idle()
    }

    /** The person taps the screen's back arrow. */
    fun atras(a: Activity) {
        vistas(a.window.decorView).first { it is TextView && it.text.toString() in setOf("←", "→") }.performClick()
        idle()
    }

    /** In the node settings: the own node [url] (with the pin [huella]) typed, then [boton] tapped. */
    fun ajustarNodo(a: Activity, url: String, huella: String? = null, boton: String = "Usar este nodo") {
        pulsar(a, "Tu propio nodo")
        escribir(a, "Servidor (ssl://host:puerto)", url)
        if (huella != null) {
            marcar(a, "Certificado propio (fijar su huella)", true)
            escribir(a, "Huella SPKI (64 hex; vacía = leerla del servidor)", huella)
        }
        pulsar(a, boton)
    }

    /** The node stand-in set as the own Electrum server through the settings screen, in use and healthy. */
    fun usarNodo(nodo: NodoPropio) {
        val c = abrir(AjustesActivity::class.java)
        ajustarNodo(c.get(), url(nodo))
        check(muestra(c.get(), "✓ Funciona")) { textos(c.get()).toString() }
        c.pause().stop().destroy()
    }

    /** The 12 words the create screen shows. */
    fun palabrasMostradas(a: Activity): String = textos(a).single { Regex("[a-z]+( [a-z]+){11}").matches(it) }

    /** The word number the create screen asks for. */
    fun palabraPedida(a: Activity): Int =
        textos(a).firstNotNullOf { Regex("palabra número (\\d+)").find(it) }.groupValues[1].toInt()

    /**
     * A new wallet through the create screen, reached from the home screen: the words read, word k
     * typed, the seed protected with a touch. Returns the home screen (the wallet open on it) and
     * the 12 words.
     */
    fun crearBilletera(): Pair<ActivityController<BilleteraActivity>, String> {
        val hub = abrir(BilleteraActivity::class.java)
        val crear = siguiente(hub, CrearRestaurarActivity::class.java)
        val a = crear.get()
        pulsar(a, "Crear una billetera nueva")
        check(muestra(a, "Tus 12 palabras"))
        val frase = palabrasMostradas(a)
        val k = palabraPedida(a)
        marcar(a, "He copiado las 12 palabras en papel", true)
        escribir(a, "Palabra $k", frase.split(" ")[k - 1])
        pulsar(a, "Proteger y crear")
        tocar()
        volver(crear, hub)
        return hub to frase
    }

    private var ultimoPrompt: Any? = null

    /** Once the app shows a new biometric prompt, the person touches the sensor. */
    fun tocar() = enElPrompt { Huella.tocar() }

    /** Once the app shows a new biometric prompt, the person cancels it. */
    fun cancelarHuella() = enElPrompt { Huella.cancelar() }

    private fun enElPrompt(accion: () -> Unit) {
        check(esperar { ShadowBiometricPrompt.getCurrentPrompt().let { it != null && it !== ultimoPrompt } }) { "la app no pidió la huella" }
        ultimoPrompt = ShadowBiometricPrompt.getCurrentPrompt()
        accion()
    }

    /** Runs the main looper, its clock going with the real one, until [cond] holds, for at most [segundos]. */
    fun esperar(segundos: Int = 20, cond: () -> Boolean): Boolean {
        val fin = System.currentTimeMillis() + segundos * 1000L
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (cond()) return true
            Thread.sleep(20)
        }
        idle()
        return cond()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits until a text of [a] contains [texto]. */
    fun muestra(a: Activity, texto: String, segundos: Int = 20) = esperar(segundos) { textos(a).any { it.contains(texto) } }

    /** Waits until a toast containing [texto] shows. */
    fun avisa(texto: String, segundos: Int = 20) = esperar(segundos) { aviso()?.contains(texto) == true }

    fun aviso(): String? = ShadowToast.getTextOfLatestToast()

    fun dialogo(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    fun vistas(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())

    /** The texts [a] shows (hidden views left out). */
    fun textos(a: Activity): List<String> =
        vistas(a.window.decorView).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }

    /** Taps the shown button (or option, or box) with [texto]; toasts from before are forgotten. */
    fun pulsar(a: Activity, texto: String) {
        ShadowToast.reset()
        val b = vistas(a.window.decorView).last { it is Button && it.isShown && it.text.toString() == texto }
        check(b.isEnabled) { "«$texto» está desactivado" }
        b.performClick()
        idle()
    }

    fun marcar(a: Activity, texto: String, si: Boolean) {
        val c = vistas(a.window.decorView).filterIsInstance<CompoundButton>().last { it.isShown && it.text.toString() == texto }
        if (c.isChecked != si) c.performClick()
        idle()
    }

    /** Types [texto] into the shown field whose hint is [pista]. */
    fun escribir(a: Activity, pista: String, texto: String) {
        campo(a, pista).setText(texto)
        idle()
    }

    fun campo(a: Activity, pista: String): EditText =
        vistas(a.window.decorView).filterIsInstance<EditText>().single { it.hint?.toString() == pista }
}
