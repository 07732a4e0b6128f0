package x39.wallet.android

/** Cómo llega la billetera a su servidor Electrum (se guarda por su nombre). */
enum class ModoTunel { NINGUNO, X39, EXTERNO, PROPIO }
