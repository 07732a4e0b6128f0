/*
 * Checks that what the engine stores through Boveda survives a restart and never sits on disk in
 * plain text. After the engine comes online, saves a contact and sends a message, the test reads
 * back the identity, the KEM key, the agenda and the history through the sealed store. It then
 * scans every file under the app's data directory for the name, the text, the fingerprint and the
 * seed. Finally it reloads the agenda after a name with a tab and a newline, after a corrupt
 * sealed line, and after the sealed copy is removed and a plain agenda.txt is left beside a
 * blocked temporary path.
 */
package io.livekit.android.sample

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.x39.bolsillo.Agenda

@RunWith(RobolectricTestRunner::class)
class PersistenciaTest {

    @Test
    fun todoQuedaSelladoEnLaBovedaYSeReleeSinTextoEnClaro() {
        val senal = Escenario.servidor()
        Escenario.arrancar(senal)
        assertTrue(Escenario.esperar { BusUi.enLinea })
        val segundo = SegundoTelefono(senal)
        X39App.agenda.guardar("Contacto Secreto", segundo.yo.sigPk, segundo.kemPk)
        Mensajes.enviar(segundo.yo.bh, "texto muy privado")
        val app = Escenario.app

        // What a rebuilt engine reads: the same identity, KEM pair, agenda and history.
        assertEquals(X39App.identidad.bh, Boveda.identidad(app).bh)
        assertArrayEquals(Escenario.claveCifradoDeLaApp(), Boveda.clavesKem(app).first)
        // A fresh Agenda built over the sealed store alone must find the contact, so the name is
        // recoverable without any plain copy.
        val releida = Agenda(File(app.filesDir, "agenda.txt"), object : Agenda.Almacen {
            override fun leer(): ByteArray? = Boveda.abrir(app, "agenda")
            override fun escribir(datos: ByteArray) = Boveda.sellar(app, "agenda", datos)
        })
        assertEquals("Contacto Secreto", releida.contacto(segundo.yo.bh).nombre)
        assertTrue(String(Boveda.abrir(app, "msg_${segundo.yo.bh}")!!).contains("texto muy privado"))

        // Nothing on disk shows a name, a text or a key in the clear.
        val enClaro = listOf("Contacto Secreto", "texto muy privado", segundo.yo.bh)
        // Walks the whole data directory, not only filesDir. ISO-8859-1 maps each byte to one
        // char, so contains() finds the bytes of these ASCII strings, and of the raw seed, in any
        // binary file.
        app.filesDir.parentFile!!.walkTopDown().filter { it.isFile }.forEach { f ->
            val contenido = String(f.readBytes(), Charsets.ISO_8859_1)
            enClaro.forEach { assertFalse("$it en claro en $f", contenido.contains(it)) }
            assertFalse("semilla en claro en $f", contenido.contains(String(X39App.identidad.seed, Charsets.ISO_8859_1)))
        }

        // A name with a tab or a line break, a damaged line or a store that cannot be written
        // cost no other contact when the engine reads the agenda again.
        val ana = SegundoTelefono(senal)
        val luis = SegundoTelefono(senal)
        // The tab and newline would split a line-based record; the reload must turn them into
        // spaces and keep verificado and kem as plain name text, not as flags.
        X39App.agenda.guardar("Ana\tverificado\nkem:AAAA", ana.yo.sigPk)
        X39App.agenda.guardar("Luis", luis.yo.sigPk)
        // reiniciar rebuilds the engine from disk, so the list reflects what was actually stored.
        X39App.reiniciar(app)
        assertEquals(listOf("Contacto Secreto", "Ana verificado kem:AAAA", "Luis"), X39App.agenda.todos().map { it.nombre })
        assertFalse(X39App.agenda.contacto(ana.yo.bh).verificado)

        val guardada = String(Boveda.abrir(app, "agenda")!!)
        // Prepends a line that is not Base64 plus a tab field; the reload must drop that line
        // alone and keep the three contacts in order.
        Boveda.sellar(app, "agenda", "no-es-base64!\tRoto\n$guardada".toByteArray())
        X39App.reiniciar(app)
        assertEquals(listOf(segundo.yo.bh, ana.yo.bh, luis.yo.bh), X39App.agenda.todos().map { it.bh })

        // The sealed agenda is deleted and its former text is written to agenda.txt, while a
        // directory sits where agenda.tmp would go; the three contacts must still load.
        Boveda.borrar(app, "agenda")
        File(app.filesDir, "agenda.txt").writeText(guardada)
        File(app.filesDir, "boveda/agenda.tmp").mkdirs()
        X39App.reiniciar(app)
        assertEquals(listOf(segundo.yo.bh, ana.yo.bh, luis.yo.bh), X39App.agenda.todos().map { it.bh })
        senal.parar()
    }
}
