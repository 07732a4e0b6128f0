package x39.wallet.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.livekit.android.sample.Escenario
import java.io.File
import java.time.Instant
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.x39.nodo.NodoPropio

/** Pairing with the own node by its packet: the link extra, a scanned QR and an imported file. */
@RunWith(RobolectricTestRunner::class)
class EmparejarTest {
    private lateinit var nodo: NodoPropio

    @Before
    fun nodo() {
        nodo = NodoPropio(0, null, NodoPropio.DIRECCION_POOL_DEFECTO, 0).apply { arrancar() }
        WalletRepository.fijarParaPruebas(WalletRepository(Escenario.app))
    }

    @After
    fun parar() { WalletRepository.fijarParaPruebas(null); nodo.parar() }

    /** The packet as the own node hands it out, issued [desdeS] seconds ago, valid for [vigenciaS]. */
    private fun paquete(desdeS: Long = 60, vigenciaS: Long = 3600): JSONObject {
        val emitido = System.currentTimeMillis() / 1000 - desdeS
        return JSONObject().put("v", 1).put("red", "mainnet").put("nombre", "Pi5 de casa")
            .put("electrum", "ssl://127.0.0.1:${nodo.puertoElectrumTls()}").put("huella_spki_sha256", nodo.huellaTls())
            .put("emitido", Instant.ofEpochSecond(emitido).toString()).put("caduca", Instant.ofEpochSecond(emitido + vigenciaS).toString())
    }

    private fun abrir(texto: String? = null): EmparejarActivity = Robolectric.buildActivity(EmparejarActivity::class.java,
        Intent(Escenario.app, EmparejarActivity::class.java).apply { texto?.let { putExtra("x39.wallet.PAQUETE", it) } }).setup().get()

    private fun muestra(a: Activity, vararg t: String) =
        assertTrue(Escenario.textos(a).toString(), t.all { x -> Escenario.textos(a).any { it.contains(x) } })

    private fun rechazado(a: Activity, motivo: String) {
        muestra(a, "Paquete rechazado", motivo, "No se ha guardado nada.")
        assertTrue(Escenario.textos(a).none { it == "Confirmar y usar este nodo" })
    }

    @Test
    fun unPaqueteValidoPorEnlaceSeVeYConfirmadoEsElNodoEnUso() {
        val a = abrir(paquete().toString())
        muestra(a, "Nombre: Pi5 de casa", "Red: mainnet", "Servidor: ssl://127.0.0.1:${nodo.puertoElectrumTls()}",
            "Huella: ${nodo.huellaTls().take(8)}…", "Túnel: no trae")
        Escenario.pulsar(a, "Confirmar y usar este nodo")
        assertTrue(Escenario.textos(a).toString(), Escenario.esperar(20) { a.isFinishing })
        assertTrue(Escenario.ultimoToast(), Escenario.ultimoToast() == "Nodo «Pi5 de casa» emparejado")
        val ajustes = Robolectric.buildActivity(AjustesActivity::class.java).setup().get()
        muestra(ajustes, "Emparejado con «Pi5 de casa»", "ssl://127.0.0.1:${nodo.puertoElectrumTls()}")
    }

    @Test
    fun caducadoMalformadoOConSecretoSeRechazanConSuMotivo() {
        rechazado(abrir(paquete(desdeS = 7200).toString()), "el paquete caducó el")
        // A scanned QR that is not the packet's JSON.
        val a = abrir()
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
        Escenario.pulsar(a, "Escanear QR")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("x39.wallet.QR", paquete().toString().dropLast(1)))
        rechazado(a, "JSON inválido")
        // An imported file that carries the wallet's phrase.
        val f = File.createTempFile("paquete", ".json").apply {
            writeText(paquete().put("nombre", "abandon ability able about above absent absorb abstract absurd abuse access accident").toString())
        }
        Escenario.pulsar(a, "Importar fichero")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(f)))
        assertTrue(Escenario.esperar { Escenario.textos(a).any { it.contains("semilla") } })
        rechazado(a, "parece una clave privada o una semilla")
    }
}
