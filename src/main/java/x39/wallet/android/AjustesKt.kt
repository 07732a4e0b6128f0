@file:JvmName("AjustesKt")

package x39.wallet.android

import java.io.IOException

// Funciones de la CONFIG DEL NODO sobre [Ajustes].

/** La config del servidor guardada; null si no hay servidor. */
fun Ajustes.configNodo(): ConfigNodo? {
    // Without a server there is no config, even if a fingerprint or tunnel is stored.
    val url = urlServidor()
    if (url.isEmpty()) return null
    return ConfigNodo(
        red = red,
        electrum = url,
        huellaServidor = huellaServidor.takeIf { it.isNotBlank() },
        tunel = tunel,
        nombre = nombreNodo,
        proxySocks5 = proxySocks5.takeIf { it.isNotBlank() },
    )
}

/** Guarda la config del nodo; no toca el modo ni el emparejamiento. */
@Throws(IOException::class)
fun Ajustes.guardarConfigNodo(c: ConfigNodo) {
    // Each assignment is its own apply(), so this is not one atomic write. The mode and pairing
    // keys are never written.
    servidor = c.electrum
    huellaServidor = c.huellaServidor.orEmpty()
    tunel = c.tunel
    nombreNodo = c.nombre
    proxySocks5 = c.proxySocks5.orEmpty()
}

/**
 * "Quitar servidor". Borra CONFIG y EMPAREJAMIENTO juntos y vuelve a modo PROPIO sin túnel.
 */
@Throws(IOException::class)
fun Ajustes.borrarConfigNodo() {
    // Every field is reset through its own setter, and the pairing keys are cleared last.
    modoNodo = ModoNodo.PROPIO
    servidor = ""
    huellaServidor = ""
    tunel = ModoTunel.NINGUNO
    nombreNodo = ""
    proxySocks5 = ""
    borrarEmparejamiento()
}
