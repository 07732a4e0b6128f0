package x39.wallet.android

import x39.wallet.Billetera
import x39.wallet.Red

/**
 * La sesión viva de una cartera: su motor de core y su red. El fichero es
 * exclusivo, y [Billeteras] lleva la cuenta de las sesiones abiertas.
 *
 * `close` suelta el fichero en el registro y destruye el motor; cerrar dos
 * veces no hace nada.
 */
class BilleteraAbierta internal constructor(
    private val clave: String,
    val red: Red,
    val motor: Billetera,
) : AutoCloseable {

    @Volatile
    private var cerrada = false

    override fun close() {
        if (cerrada) return
        // The flag is set before releasing anything, so a second call returns early.
        cerrada = true
        // The registry entry is released before the engine is destroyed, so the same file can be
        // opened again.
        Billeteras.soltar(clave)
        motor.destroy()
    }
}
