package x39.wallet.android

import java.io.IOException

/** Almacén de la config del nodo y su emparejamiento. */
interface AlmacenConfigNodo {
    /**
     * Ajustes returns null in PROPIO mode when no server is stored.
     */
    fun leer(): ConfigNodo?

    /**
     * Persiste CONFIG + emparejamiento como UNA escritura SÍNCRONA (`commit()`). `null`
     * conserva el emparejamiento vigente.
     */
    @Throws(IOException::class)
    fun guardar(c: ConfigNodo, paquete: PaqueteEmparejamiento? = null)
    @Throws(IOException::class)
    fun borrar()
}
