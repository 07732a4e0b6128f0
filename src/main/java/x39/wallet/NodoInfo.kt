package x39.wallet

/**
 * Información de un nodo (resultado de `comprobar_nodo`).
 */
public data class NodoInfo (
    /**
     * Nombre de servidor.
     */
    var `servidor`: kotlin.String, 
    /**
     * Versión de servidor.
     */
    var `versionServidor`: kotlin.String, 
    /**
     * Protocolo.
     */
    var `protocolo`: kotlin.String, 
    /**
     * Altura de bloque actual.
     */
    var `altura`: kotlin.UInt, 
    /**
     * Latencia en milisegundos.
     */
    var `latenciaMs`: kotlin.ULong, 
    /**
     * ¿Conexión cifrada?
     */
    var `cifrado`: kotlin.Boolean, 
    /**
     * Huella del certificado observada.
     */
    var `huellaVista`: kotlin.String, 
    /**
     * Red del nodo.
     */
    var `red`: Red, ) {
    /**
     * The companion is empty so that extension functions can be attached to it. Equality and
     * hashCode cover all eight fields, including red and latenciaMs, so two checks of the same
     * node rarely compare equal.
     */
    companion object
}
