package x39.wallet.android

/**
 * La clave de la billetera ha quedado invalidada y hay que restaurar desde la semilla.
 */
class ClaveInvalidadaException(causa: Throwable? = null) :
    Exception("la clave de la billetera ha quedado invalidada; restaura desde la semilla", causa)
