package x39.wallet.android

/** Observación del estado del túnel. */
enum class EstadoTunel { CON_RUTA, SIN_TUNEL, DESCONOCIDO }
