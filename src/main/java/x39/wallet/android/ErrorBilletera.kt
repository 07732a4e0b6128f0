package x39.wallet.android

/** Error de la capa de la billetera. */
open class ErrorBilletera(mensaje: String, causa: Throwable? = null) : Exception(mensaje, causa)
