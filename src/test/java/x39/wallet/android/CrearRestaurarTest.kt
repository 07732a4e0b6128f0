/*
 * Walks the create and restore flows of CrearRestaurarActivity, reached from BilleteraActivity,
 * with the own node already saved through the settings screen in preparar. Creation is checked
 * step by step: the shown phrase must be a valid BIP39 mnemonic, the copy box must be ticked and
 * word k confirmed, and the fingerprint prompt must be touched, a cancel leaving no wallet.
 * Restoring checks the word count and the engine's BIP39 check, then that a payment made to the
 * phrase's first address before restoring is found by the scan. The last part calls
 * WalletRepository directly to show that a failed create leaves the wallet able to open again.
 */
package x39.wallet.android

import kotlinx.coroutines.runBlocking
import org.bitcoinj.crypto.MnemonicCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.x39.nodo.NodoPropio
import x39.wallet.android.EscenarioBilletera.abrir
import x39.wallet.android.EscenarioBilletera.avisa
import x39.wallet.android.EscenarioBilletera.escribir
import x39.wallet.android.EscenarioBilletera.marcar
import x39.wallet.android.EscenarioBilletera.muestra
import x39.wallet.android.EscenarioBilletera.pulsar
import x39.wallet.android.EscenarioBilletera.siguiente
import x39.wallet.android.EscenarioBilletera.textos
import x39.wallet.android.EscenarioBilletera.volver

/** A wallet created (12 words, word k checked, the seed protected) or restored from 12 words with its full scan. */
@RunWith(RobolectricTestRunner::class)
class CrearRestaurarTest {
    private lateinit var nodo: NodoPropio

    /**
     * The phone reset comes first; the node is then saved as the own server through the settings
     * screen, so the wallet screens connect to it.
     */
    @Before fun preparar() {
        EscenarioBilletera.preparar()
        nodo = EscenarioBilletera.nodo()
        EscenarioBilletera.usarNodo(nodo)
    }

    @After fun parar() = nodo.parar()

    @Test
    fun crearMuestraDocePalabrasPideLaPalabraKYAbreLaBilletera() {
        val hub = abrir(BilleteraActivity::class.java)
        // With no wallet, the home screen starts the create screen by itself; siguiente fails if
        // another screen was started or none.
        val crear = siguiente(hub, CrearRestaurarActivity::class.java)
        val a = crear.get()
        pulsar(a, "Crear una billetera nueva")
        assertTrue(muestra(a, "Tus 12 palabras"))
        val frase = EscenarioBilletera.palabrasMostradas(a)
        // check throws on a wrong word count, an unknown word or a bad checksum, which fails the
        // test.
        MnemonicCode.INSTANCE.check(frase.split(" "))
        val k = EscenarioBilletera.palabraPedida(a)
        // k counts from 1, so word k sits at index k - 1; for k = 3 this reads the third word,
        // index 2.
        val palabra = frase.split(" ")[k - 1]
        escribir(a, "Palabra $k", palabra)
        pulsar(a, "Proteger y crear")
        // The typed word is right but the copy box is unticked, so the screen checks the box
        // before the word.
        assertTrue(avisa("Confirma primero que has copiado las palabras"))
        marcar(a, "He copiado las 12 palabras en papel", true)
        // first picks a word of the phrase different from word k, skipping any repeats of it.
        escribir(a, "Palabra $k", frase.split(" ").first { it != palabra })
        pulsar(a, "Proteger y crear")
        assertTrue(avisa("La palabra $k no coincide. Revisa tu copia."))
        escribir(a, "Palabra $k", palabra)
        pulsar(a, "Proteger y crear")
        // cancelarHuella waits for a new prompt, so this also shows the app asked for the
        // fingerprint once both checks passed.
        EscenarioBilletera.cancelarHuella()
        assertTrue(avisa("Operación cancelada"))
        // Typed in capitals with a space around: still that word.
        escribir(a, "Palabra $k", " ${palabra.uppercase()} ")
        pulsar(a, "Proteger y crear")
        EscenarioBilletera.tocar()
        assertTrue(avisa("Billetera creada"))
        volver(crear, hub)
        val h = hub.get()
        // Back on the home screen, a new wallet must be connected at the node's height and hold 0
        // sat.
        assertTrue(textos(h).toString(), muestra(h, "Conectado · bloque ${nodo.altura()} ·"))
        assertTrue(textos(h).toString(), muestra(h, "Altura: bloque ${nodo.altura()}"))
        assertTrue(textos(h).contains("0 sat"))
        // The wallet is there: opening the home screen again does not lead to the create screen.
        hub.pause().stop()
        val otra = abrir(BilleteraActivity::class.java)
        assertTrue(muestra(otra.get(), "Conectado · bloque"))
        // No screen started by the reopened home screen means it found the saved wallet instead of
        // sending the user to create one.
        assertNull(shadowOf(otra.get()).nextStartedActivity)
    }

    @Test
    fun restaurarRechazaUnaPalabraMalYConLasBuenasEscaneaLoQueSeLesPago() {
        // A phrase from the wallet bindings, paid 120 000 sat at its first receive address and
        // mined before the app sees it, so restoring must find the coin by scanning.
        val frase = EscenarioBilletera.fraseNueva()
        nodo.pagar(EscenarioBilletera.direcciones(frase).single(), 120_000)
        nodo.minar()
        val hub = abrir(BilleteraActivity::class.java)
        val r = siguiente(hub, CrearRestaurarActivity::class.java)
        val a = r.get()
        pulsar(a, "Restaurar con 12 palabras")
        val campo = "palabra1 palabra2 … palabra12"
        val palabras = frase.split(" ")
        // Eleven words are refused as text, with no fingerprint prompt.
        escribir(a, campo, palabras.dropLast(1).joinToString(" "))
        pulsar(a, "Proteger y restaurar")
        assertTrue(avisa("Texto no válido: deben ser 12 palabras correctas"))
        // Twelve words with a changed last word get past the screen's count check and reach the
        // prompt; the engine then refuses them with the BIP39 message.
        escribir(a, campo, (palabras.dropLast(1) + "bitcoinn").joinToString(" "))
        pulsar(a, "Proteger y restaurar")
        EscenarioBilletera.tocar()
        assertTrue(avisa("la frase no es una semilla BIP39 válida"))
        // Capitals and doubled spaces are accepted, so the real phrase restores in this form.
        escribir(a, campo, frase.uppercase().replace(" ", "  "))
        pulsar(a, "Proteger y restaurar")
        EscenarioBilletera.tocar()
        assertTrue(avisa("Billetera restaurada y escaneada"))
        volver(r, hub)
        val h = hub.get()
        // Amounts use a dot as the thousands separator, so 120000 shows as "120.000 sat".
        assertTrue(textos(h).toString(), muestra(h, "Confirmado: 120.000 sat · Pendiente: 0 sat"))
        // The first shown text ending in " sat", in view order, must be the balance alone.
        assertEquals("120.000 sat", textos(h).first { it.endsWith(" sat") })

        // Creating over the open wallet from a phrase the engine refuses leaves no closed engine
        // behind: the wallet opens again and answers.
        val repo = WalletRepository.de(EscenarioBilletera.app) as WalletRepository
        // The same refused phrase as a Mnemonico, passed to crear on the repository that already
        // has the wallet open.
        val mala = Mnemonico.deChars((palabras.dropLast(1) + "bitcoinn").joinToString(" ").toCharArray())
        assertThrows(ErrorBilletera::class.java) { runBlocking { repo.crear(mala, false) } }
        runBlocking { repo.abrir() }
        // Reopening must succeed and hand out a mainnet native SegWit address, one that starts
        // with bc1q.
        assertTrue(runBlocking { repo.nuevaDireccion() }.startsWith("bc1q"))
    }
}
