/*
 * Imports WireGuard .conf files through the AJUSTES screen. Each import writes the text to a cache
 * file, clicks the import row, answers the file picker with that file's URI and returns the last
 * toast. A complete file sets the address, server key and endpoint read back from TunelX39. Files
 * lacking a Peer, an Endpoint or an Address are rejected with a message naming what is missing.
 */
package io.livekit.android.sample

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Switch
import com.wireguard.crypto.KeyPair
import java.io.File
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TunelConfTest {

    @Test
    fun unConfValidoSeImportaYUnoIncompletoSeRechazaConSuMotivo() {
        val senal = Escenario.servidor()
        Escenario.arrancar(senal)
        val a = Escenario.abrirPrincipal(Pestana.AJUSTES)
        // Fresh key pairs give well-formed Base64 keys; one pair supplies the private key and the
        // other the server's public key.
        val privada = KeyPair().privateKey.toBase64()
        val servidor = KeyPair().publicKey.toBase64()
        fun importar(texto: String): String? {
            val f = File(a.cacheDir, "x39.conf").apply { writeText(texto) }
            // Clicks the first clickable view that contains the import label, since the listener
            // may sit on a parent row rather than on the TextView.
            Escenario.vistas(a.window.decorView).first { it.hasOnClickListeners() &&
                Escenario.vistas(it).any { v -> (v as? android.widget.TextView)?.text == "Importar un .conf de WireGuard" } }.performClick()
            val pedido = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
            return Escenario.ultimoToast()
        }
        val interfaz = "[Interface]\nPrivateKey = $privada\nAddress = 10.39.0.7/32\n"
        val peer = "[Peer]\nPublicKey = $servidor\nAllowedIPs = 10.39.0.0/24\n"

        // Endpoint is appended after AllowedIPs, inside the Peer section.
        assertEquals("Configuración del túnel importada", importar(interfaz + peer + "Endpoint = 127.0.0.1:51820\n"))
        assertEquals("10.39.0.7/32", TunelX39.direccion())
        assertEquals(servidor, TunelX39.servidorWg())
        assertEquals("127.0.0.1:51820", TunelX39.endpoint())

        assertEquals("El .conf no tiene ningún [Peer]", importar(interfaz))
        assertEquals("El [Peer] del .conf no tiene Endpoint", importar(interfaz + peer))
        // Everything but Address is present, so the missing address is the reason reported.
        assertEquals("El .conf no tiene dirección (Address)",
            importar("[Interface]\nPrivateKey = $privada\n" + peer + "Endpoint = 127.0.0.1:51820\n"))
        senal.parar()
    }
}
