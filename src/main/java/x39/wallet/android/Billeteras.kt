package x39.wallet.android

import java.io.File

import x39.wallet.Billetera
import x39.wallet.Red

/**
 * El registro de las carteras abiertas **en este proceso**: a lo sumo una
 * sesión por fichero.
 */
object Billeteras {

    /**
     * Every access to this map goes through synchronized(this).
     */
    private val abiertas = HashMap<String, BilleteraAbierta>()

    /**
     * Crea y abre una cartera nueva y la deja registrada. Falla si el
     * fichero ya estaba abierto en este proceso: nunca se crea por encima
     * de una sesión viva.
     */
    fun crear(mnemonico: Mnemonico, red: Red, fichero: File): BilleteraAbierta =
        synchronized(this) {
            // The canonical path makes different spellings or links to the same file share one
            // session key.
            val clave = clave(fichero)
            // The check happens before any engine is built, so a live session's file is never
            // created over.
            check(clave !in abiertas) { "ya abierta en este proceso" }
            // The mnemonic is only exposed inside usar, for the duration of the engine creation.
            val motor = mnemonico.usar { Billetera.crear(it, red, fichero.path) }
            BilleteraAbierta(clave, red, motor).also { abiertas[clave] = it }
        }

    /**
     * Abre una cartera ya creada y la deja registrada. Falla si ya lo estaba
     * en este proceso.
     */
    fun abrir(fichero: File, red: Red): BilleteraAbierta = synchronized(this) {
        val clave = clave(fichero)
        check(clave !in abiertas) { "ya abierta en este proceso" }
        // If opening fails, nothing is registered and the file stays free.
        val motor = Billetera.abrir(fichero.path, red)
        BilleteraAbierta(clave, red, motor).also { abiertas[clave] = it }
    }

    fun abierta(fichero: File): BilleteraAbierta? = synchronized(this) {
        abiertas[clave(fichero)]
    }

    internal fun soltar(clave: String) {
        synchronized(this) {
            abiertas.remove(clave)
        }
    }

    /** La ruta canónica del fichero identifica la sesión. */
    private fun clave(fichero: File): String = fichero.canonicalPath
}
