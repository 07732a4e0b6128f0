package x39.wallet.android

/** Qué nodo usa la billetera: el X-39 por el túnel o el propio (se guarda por su nombre). */
enum class ModoNodo { X39, PROPIO }
