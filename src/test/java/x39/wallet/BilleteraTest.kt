/*
 * Drives the Billetera bindings against one local node shared by the class. The node is started
 * once, its Electrum port forms the tcp URL, and it is stopped after all tests. Helpers read a new
 * seed phrase byte by byte, pass phrases in direct ByteBuffers, and give each wallet a fresh file
 * path; pagada pays, mines and syncs. The tests cover phrase and address derivation, pending and
 * confirmed balances, preparing, signing, broadcasting and confirming a PSBT, and cancelling and
 * replacement. They also cover node checks for height, network and TLS fingerprint, fee
 * estimation, and restoring from the phrase.
 */
package x39.wallet

import java.io.File
import java.nio.ByteBuffer
import org.bitcoinj.crypto.MnemonicCode
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.x39.nodo.NodoPropio

/** The wallet's bindings (Billetera and the top-level functions) against the own node stand-in. */
@RunWith(RobolectricTestRunner::class)
class BilleteraTest {
    companion object {
        /**
         * Shared by every test, so tests use fresh wallets and read heights from nodo instead of
         * fixed numbers.
         */
        lateinit var nodo: NodoPropio
        lateinit var url: String

        @BeforeClass @JvmStatic
        fun nodo() {
            nodo = NodoPropio(0, null, NodoPropio.DIRECCION_POOL_DEFECTO, 0).apply { arrancar() }
            url = "tcp://127.0.0.1:${nodo.puertoElectrum()}"
        }

        @AfterClass @JvmStatic
        fun parar() = nodo.parar()
    }

    /**
     * Copies the phrase out of SemillaGenerada through longitud and byteEn, converting between the
     * binding's unsigned types and Kotlin's signed ones.
     */
    private fun frase(s: SemillaGenerada) =
        String(ByteArray(s.longitud().toInt()) { s.byteEn(it.toUInt()).toByte() }, Charsets.UTF_8)

    /**
     * flip() sets the limit to the written length and the position to 0, so the reader sees the
     * whole phrase; it returns Buffer, hence the cast.
     */
    private fun directo(frase: String): ByteBuffer =
        frase.toByteArray().let { ByteBuffer.allocateDirect(it.size).put(it).flip() as ByteBuffer }

    /**
     * createTempFile reserves a unique name and delete() removes the file, so the wallet gets a
     * path that does not exist yet.
     */
    private fun fichero() = File.createTempFile("billetera", ".json").apply { delete() }.path

    private fun nueva(): Pair<String, Billetera> {
        // use closes the seed object once the phrase is copied out.
        val f = nuevaSemilla().use { frase(it) }
        return f to Billetera.crear(directo(f), Red.MAINNET, fichero())
    }

    /** A wallet paid [sats] at its first address, mined and synced. */
    private fun pagada(sats: Long): Pair<String, Billetera> {
        val (f, b) = nueva()
        // Pays the first derived address, then mines so the payment is confirmed before the sync.
        nodo.pagar(b.nuevaDireccion().direccion, sats)
        nodo.minar()
        b.sincronizar(url)
        return f to b
    }

    private inline fun <reified E : Throwable> lanza(f: () -> Unit): E {
        // Returns the throwable if it is an E and rethrows anything else; reified lets the
        // is-check see E. fail returns Unit, so the throw gives the function its E type.
        try { f() } catch (e: Throwable) { if (e is E) return e; throw e }
        fail("se esperaba ${E::class.simpleName}"); throw AssertionError()
    }

    @Test
    fun semillaNuevaDaDocepalabrasYLasMismasDirecciones() {
        val f = nuevaSemilla().use { frase(it) }
        val palabras = f.split(" ")
        assertEquals(12, palabras.size)
        // check throws if a word is not in the BIP39 list or the checksum fails.
        MnemonicCode.INSTANCE.check(palabras)
        val a = Billetera.crear(directo(f), Red.MAINNET, fichero()).nuevaDireccion()
        val b = Billetera.crear(directo(f), Red.MAINNET, fichero()).nuevaDireccion()
        assertTrue(a.direccion.startsWith("bc1q"))
        // The first address depends on the phrase, not on the wallet file.
        assertEquals(a, b)
    }

    @Test
    fun recibirPendienteYConfirmado() {
        val (_, b) = nueva()
        val d0 = b.nuevaDireccion()
        val d1 = b.nuevaDireccion()
        // Each nuevaDireccion call advances the index by one.
        assertEquals(d0.indice + 1u, d1.indice)
        assertNotEquals(d0.direccion, d1.direccion)
        nodo.pagar(d1.direccion, 150_000)
        // Synced before mining, so the payment counts as pendiente and not yet as confirmado.
        b.sincronizar(url)
        assertEquals(150_000uL, b.saldo().pendiente)
        assertEquals(0uL, b.saldo().confirmado)
        nodo.minar()
        b.sincronizar(url)
        assertEquals(150_000uL, b.saldo().confirmado)
        assertEquals(150_000uL, b.movimientos().single().recibidoSat)
    }

    @Test
    fun enviarFirmarDifundirYConfirmar() {
        val (f, b) = pagada(500_000)
        val destino = nueva().second.nuevaDireccion().direccion
        // Asking 900,000 from a 500,000 balance raises the Fondos error.
        lanza<Exception.Fondos> { b.prepararPsbt(destino, 900_000uL, 2.0, 10_000uL) }
        // The same send with 50.0 and 1,000 in place of 2.0 and 10,000 must fail; only the generic
        // type is checked.
        lanza<Exception> { b.prepararPsbt(destino, 100_000uL, 50.0, 1_000uL) }
        val p = b.prepararPsbt(destino, 100_000uL, 2.0, 10_000uL)
        assertEquals(100_000uL, p.importeSat)
        assertEquals(500_000uL - 100_000uL - p.comisionSat, p.cambioSat)
        // Signing with another wallet's phrase raises the Semilla error; the wallet's own phrase
        // then signs.
        lanza<Exception.Semilla> { b.firmarYExtraer(p.id, directo(nueva().first)) }
        val firmada = b.firmarYExtraer(p.id, directo(f))
        assertEquals(EstadoEnvio.FIRMADA, firmada.estado)
        // Signing leaves FIRMADA; difundir gives ENVIADA, and CONFIRMADA follows only after mining
        // and syncing.
        assertEquals(EstadoEnvio.ENVIADA, b.difundir(url, firmada.txid).estado)
        nodo.minar()
        b.sincronizar(url)
        assertEquals(EstadoEnvio.CONFIRMADA, b.estadoEnvio(firmada.txid)!!.estado)
        assertEquals(500_000uL - 100_000uL - p.comisionSat, b.saldo().total)
    }

    @Test
    fun cancelarYReemplazar() {
        val (f, b) = pagada(300_000)
        val destino = nueva().second.nuevaDireccion().direccion
        val libre = b.firmarYExtraer(b.prepararPsbt(destino, 50_000uL, 2.0, 10_000uL).id, directo(f))
        // A send that was signed but never broadcast is cancelled directly.
        assertEquals(EstadoEnvio.CANCELADA, b.cancelar(libre.txid).estado)
        val enviada = b.difundir(url, b.firmarYExtraer(b.prepararPsbt(destino, 50_000uL, 2.0, 10_000uL).id, directo(f)).txid)
        // Builds a replacement for the broadcast send at 6.0 against the 2.0 used to prepare it;
        // reemplazaA names the txid it replaces.
        val r = b.prepararCancelacion(enviada.txid, 6.0)
        assertEquals(enviada.txid, r.reemplazaA)
        b.difundir(url, b.firmarYExtraer(r.id, directo(f)).txid)
        nodo.minar()
        b.sincronizar(url)
        assertEquals(EstadoEnvio.CANCELADA, b.estadoEnvio(enviada.txid)!!.estado)
        // After mining, only the replacement's fee has left the wallet, 300,000 − comisionSat, and
        // no send remains in progress.
        assertEquals(300_000uL - r.comisionSat, b.saldo().confirmado)
        assertNull(b.envioEnCurso())
    }

    @Test
    fun comprobarElNodoSuRedYSuHuella() {
        // Plain tcp URL with no expected fingerprint; the height and network must match the node.
        val info = comprobarNodo(Red.MAINNET, url, null, 0u, null)
        assertEquals(nodo.altura().toUInt(), info.altura)
        assertEquals(Red.MAINNET, info.red)
        val tls = "ssl://127.0.0.1:${nodo.puertoElectrumTls()}"
        // Reads the TLS server's fingerprint first, then passes it as the expected one; a
        // different fingerprint is refused with HuellaServidor.
        val huella = huellaServidor(tls, null)
        assertEquals(nodo.huellaTls(), huella)
        assertTrue(comprobarNodo(Red.MAINNET, tls, huella, 0u, null).cifrado)
        lanza<Exception.HuellaServidor> { comprobarNodo(Red.MAINNET, tls, "00".repeat(32), 0u, null) }
        // The estimate must return the rate set on the node, within 0.01.
        nodo.fijarComision(7.0)
        assertEquals(7.0, estimarComision(Red.MAINNET, url, 2u, null, 0u, null), 0.01)
        // A second node on the regtest chain; checking it as MAINNET must raise RedServidor, and
        // finally stops it even if that check fails.
        val otra = NodoPropio(0, null, null, null, 0, 0, emptySet(), "regtest", 0, -1).apply { arrancar() }
        try {
            lanza<Exception.RedServidor> { comprobarNodo(Red.MAINNET, "tcp://127.0.0.1:${otra.puertoElectrum()}", null, 0u, null) }
        } finally { otra.parar() }
    }

    @Test
    fun restaurarYEscanearHallaElMismoSaldo() {
        val (f, b) = pagada(250_000)
        val otra = Billetera.crear(directo(f), Red.MAINNET, fichero())
        otra.escanear(url)
        // A wallet rebuilt from the phrase and scanned finds the same balance as the first wallet.
        assertEquals(b.saldo(), otra.saldo())
        // coincideSemilla is true for the wallet's own phrase and false for another.
        assertTrue(otra.coincideSemilla(directo(f)))
        assertFalse(otra.coincideSemilla(directo(nueva().first)))
    }
}
