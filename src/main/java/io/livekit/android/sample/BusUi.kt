package io.livekit.android.sample

/**
 * El bus entre el motor ([X39App]) y lo que se ve: el servicio de fondo, la pantalla que está
 * delante y el timbre pendiente. Solo se toca en el hilo principal.
 */
object BusUi {
    /** El servicio en primer plano (ServicioX39). */
    interface Fondo {
        fun enLinea(si: Boolean)
        fun sonando(bhOtro: String, nombre: String, callHash: String, conVideo: Boolean)
        fun enSala(claveBase64: String, sas: String, token: String, nombreOtro: String, conVideo: Boolean)
        fun finLlamada()
    }

    /** La pantalla que está delante. */
    interface Oyente {
        fun enLinea(si: Boolean)
        fun sonando(bhOtro: String, nombre: String, callHash: String, conVideo: Boolean)
        fun lista(
            claveBase64: String, sas: String, token: String, room: String, soyLlamante: Boolean,
            bhOtro: String, nombreOtro: String, conVideo: Boolean,
        )
        fun colgado()
        fun fallo(motivo: String)
    }

    /** Una llamada entrante que está sonando. */
    class Entrante(val bhOtro: String, val nombre: String, val callHash: String, val conVideo: Boolean)

    @Volatile var enLinea: Boolean = false
    @Volatile var fondo: Fondo? = null
    @Volatile var oyente: Oyente? = null
    @Volatile var entrante: Entrante? = null
}
