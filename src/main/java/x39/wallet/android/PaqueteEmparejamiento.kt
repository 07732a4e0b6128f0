package x39.wallet.android

import x39.wallet.Red

/**
 * El paquete de emparejamiento con los datos del nodo.
 */
data class PaqueteEmparejamiento(
    val red: Red,
    val electrum: String,
    val huellaSpki: String,
    val tunel: DatosTunel?,
    val nombre: String,
    val emitidoS: Long,
    val caducaS: Long,
) {
    /**
     * El nodo como config. El túnel no se activa: queda en `NINGUNO`.
     */
    fun aConfig(): ConfigNodo = ConfigNodo(
        red = red,
        electrum = electrum,
        huellaServidor = huellaSpki.ifBlank { null },
        tunel = ModoTunel.NINGUNO,
        nombre = nombre,
    )

    /** Huella abreviada para mostrar: los primeros y los últimos 8 caracteres. */
    fun huellaAbreviada(): String = if (huellaSpki.isEmpty()) "(sin huella: tcp://)" else
        "${huellaSpki.take(8)}…${huellaSpki.takeLast(8)}"
}
