package x39.wallet.android

import x39.wallet.NodoInfo
import x39.wallet.Red

/**
 * Salud del nodo. [sano] es cierto solo en el estado [Sano].
 */
sealed class EstadoNodo {
    /** Sin nodo configurado todavia. */
    object SinConfigurar : EstadoNodo()

    /** Contacto en curso. */
    object Conectando : EstadoNodo()

    /** Coincide huella y red; [sinCifrar] marca canal en claro. */
    data class Sano(val info: NodoInfo, val sinCifrar: Boolean) : EstadoNodo()

    /** Respondio pero la RED no es la esperada. */
    data class RedIncorrecta(val esperada: Red, val detalle: String) : EstadoNodo()

    /** La huella del nodo NO coincide con la fijada. */
    data class HuellaIncorrecta(val detalle: String) : EstadoNodo()

    /** El nodo no responde ahora. */
    data class Caido(
        val desdeHaceS: Long,
        val ultimoError: String,
        val proximoIntentoEnS: Long
    ) : EstadoNodo()

    /**
     * A Sano state with an unencrypted channel still counts as healthy. Every other state,
     * including Conectando, counts as not healthy.
     */
    val sano: Boolean get() = this is Sano
}
