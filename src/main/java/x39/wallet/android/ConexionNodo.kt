package x39.wallet.android

import x39.wallet.NodoInfo

/** Comprueba un servidor Electrum descrito por una [ConfigNodo]. */
fun interface ConexionNodo {

    /** Comprueba el nodo de [c] exigiendo una altura mínima de [alturaMin]. */
    fun comprobar(c: ConfigNodo, alturaMin: UInt): NodoInfo
}
