/*
 * Exercises QrPartes, which cuts a long X39ID1 text into parts, and its Recolector, which rebuilds
 * the text. Order and repeats must not matter. Parts from another text, or parts with changed
 * data, raise Mezcla. Malformed parts raise IllegalArgumentException.
 */
package io.livekit.android.sample

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import java.util.Random

class QrPartesTest {

    /**
     * Each term is 0 to 96 written in base 36, one or two chars, so the body is 900 to 1800 chars;
     * the default cut gives 12 parts, as the 1/12 label below shows.
     */
    private val texto = "X39ID1:" + (1..900).joinToString("") { (it * 7919 % 97).toString(36) }

    @Test
    fun lasPartesEnCualquierOrdenYRepetidasDevuelvenElTexto() {
        val partes = QrPartes.trocear(texto).shuffled(Random(39))
        val r = QrPartes.Recolector()
        partes.dropLast(1).forEach { assertNull(r.anadir(it)) }
        // A repeated part is accepted and still yields null until the last missing part arrives.
        assertNull(r.anadir(partes.first()))
        assertEquals(texto, r.anadir(partes.last()))
    }

    @Test
    fun partesDeDosTextosOManipuladasSonMezcla() {
        val otra = QrPartes.trocear(texto.replaceFirst('1', '2'))
        val r = QrPartes.Recolector()
        r.anadir(QrPartes.trocear(texto)[0])
        assertThrows(QrPartes.Mezcla::class.java) { r.anadir(otra[1]) }

        // Same label and total, but one part's data changed: the whole does not hash to the label.
        val partes = QrPartes.trocear(texto, 3).toMutableList()
        // Keeps the part's format and length but changes its last char, so only the check of the
        // whole text against its label can catch it.
        partes[2] = partes[2].dropLast(1) + "#"
        val r2 = QrPartes.Recolector()
        assertNull(r2.anadir(partes[0]))
        assertNull(r2.anadir(partes[1]))
        assertThrows(QrPartes.Mezcla::class.java) { r2.anadir(partes[2]) }
    }

    @Test
    fun unaParteMalFormadaSeRechaza() {
        val r = QrPartes.Recolector()
        val buena = QrPartes.trocear(texto)[0]
        // Index 13 of a total of 12 is out of range.
        assertThrows(IllegalArgumentException::class.java) { r.anadir(buena.replace("1/12", "13/12")) }
        assertThrows(IllegalArgumentException::class.java) { r.anadir("X39ID1:no es una parte") }
    }
}
