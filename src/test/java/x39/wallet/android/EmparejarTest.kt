/*
 * Drives the pairing screen with a node packet built here as JSON and delivered in three ways: an
 * intent extra, a faked camera result and a file URI. A valid packet is shown for confirmation
 * and, once confirmed, the settings screen shows that node as paired; a bad packet shows its
 * reason and no confirm button. The node is a field, so it starts when the test instance is built,
 * before preparar resets the phone, and parar stops it.
 */
package x39.wallet.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import java.time.Instant
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import x39.wallet.android.EscenarioBilletera.aviso
import x39.wallet.android.EscenarioBilletera.esperar
import x39.wallet.android.EscenarioBilletera.pulsar
import x39.wallet.android.EscenarioBilletera.textos

/** Pairing with the own node by its packet: the link extra, a scanned QR and an imported file. */
@RunWith(RobolectricTestRunner::class)
class EmparejarTest {
    private val nodo = EscenarioBilletera.nodo()

    @Before
    fun preparar() = EscenarioBilletera.preparar()

    @After
    fun parar() = nodo.parar()

    /** The packet as the own node hands it out, issued [desdeS] seconds ago, valid for [vigenciaS]. */
    private fun paquete(desdeS: Long = 60, vigenciaS: Long = 3600): JSONObject {
        // Times are whole seconds since the epoch and caduca is emitido plus vigenciaS, so the
        // defaults give a packet issued a minute ago that is still valid for 59 more minutes.
        val emitido = System.currentTimeMillis() / 1000 - desdeS
        return JSONObject().put("v", 1).put("red", "mainnet").put("nombre", "Pi5 de casa")
            .put("electrum", EscenarioBilletera.urlTls(nodo)).put("huella_spki_sha256", nodo.huellaTls())
            .put("emitido", Instant.ofEpochSecond(emitido).toString()).put("caduca", Instant.ofEpochSecond(emitido + vigenciaS).toString())
    }

    /**
     * With no texto, the screen opens with no packet and waits for a scan or an import.
     */
    private fun abrir(texto: String? = null): EmparejarActivity = EscenarioBilletera.abrir(EmparejarActivity::class.java,
        Intent(EscenarioBilletera.app, EmparejarActivity::class.java).apply { texto?.let { putExtra("x39.wallet.PAQUETE", it) } }).get()

    private fun muestra(a: Activity, vararg t: String) =
        assertTrue(textos(a).toString(), t.all { x -> textos(a).any { it.contains(x) } })

    private fun rechazado(a: Activity, motivo: String) {
        muestra(a, "Paquete rechazado", motivo, "No se ha guardado nada.")
        // A rejected packet must leave no confirm button on screen.
        assertTrue(textos(a).none { it == "Confirmar y usar este nodo" })
    }

    @Test
    fun unPaqueteValidoPorEnlaceSeVeYConfirmadoEsElNodoEnUso() {
        val a = abrir(paquete().toString())
        muestra(a, "Nombre: Pi5 de casa", "Red: mainnet", "Servidor: ${EscenarioBilletera.urlTls(nodo)}",
            "Huella: ${nodo.huellaTls().take(8)}…", "Túnel: no trae")
        pulsar(a, "Confirmar y usar este nodo")
        // Confirming closes the screen, found by waiting on isFinishing.
        assertTrue(textos(a).toString(), esperar { a.isFinishing })
        assertTrue(aviso(), aviso() == "Nodo «Pi5 de casa» emparejado")
        val ajustes = EscenarioBilletera.abrir(AjustesActivity::class.java).get()
        muestra(ajustes, "Emparejado con «Pi5 de casa»", EscenarioBilletera.urlTls(nodo))
    }

    @Test
    fun caducadoMalformadoOConSecretoSeRechazanConSuMotivo() {
        // Issued 7200 s ago with 3600 s of validity, so it expired an hour ago.
        rechazado(abrir(paquete(desdeS = 7200).toString()), "el paquete caducó el")
        // A scanned QR that is not the packet's JSON.
        val a = abrir()
        // With the camera permission granted first, the scan button goes straight to the scanner.
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
        pulsar(a, "Escanear QR")
        // The scanner's answer is delivered by hand: the packet's JSON without its last character,
        // the closing brace.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("x39.wallet.QR", paquete().toString().dropLast(1)))
        rechazado(a, "JSON inválido")
        // An imported file that carries the wallet's phrase.
        val f = File.createTempFile("paquete", ".json").apply {
            // Only the name changes, set to twelve seed-list words, so the packet is refused for
            // its content alone.
            writeText(paquete().put("nombre", "abandon ability able about above absent absorb abstract absurd abuse access accident").toString())
        }
        pulsar(a, "Importar fichero")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(f)))
        // Waits until the reason shows, then checks the full rejection.
        assertTrue(esperar { textos(a).any { it.contains("semilla") } })
        rechazado(a, "parece una clave privada o una semilla")
    }
}
