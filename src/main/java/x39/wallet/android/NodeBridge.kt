package x39.wallet.android

import java.io.IOException
import kotlinx.coroutines.flow.StateFlow

/**
 * NodeBridge: el puente entre app y nodo Electrum.
 */
interface NodeBridge {
    /** Estado vivo del nodo. */
    val estado: StateFlow<EstadoNodo>

    /** Configuración actual del nodo. */
    val config: ConfigNodo?

    /** Guarda una configuración nueva y reconecta. */
    suspend fun configurar(config: ConfigNodo): EstadoNodo

    /** Prueba una configuración y devuelve el estado resultante. */
    suspend fun probar(config: ConfigNodo): EstadoNodo

    /** Comprueba el servidor con la configuración vigente. */
    suspend fun comprobar(): EstadoNodo

    /** Estado de la conexión con la configuración vigente, con resultado tipado. */
    suspend fun conexionSana(): ConexionMotor?

    /** Adopta una configuración, opcionalmente con el paquete de emparejamiento del que viene. */
    suspend fun adoptarSiSano(config: ConfigNodo, paquete: PaqueteEmparejamiento? = null): EstadoNodo

    /** Encender/apagar la reconexión automática. */
    fun vigilar(activo: Boolean)

    /** Borra la config del nodo. */
    @Throws(IOException::class)
    suspend fun olvidar()
}
