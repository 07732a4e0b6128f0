package io.livekit.android.sample

/** Pestañas de la app. */
enum class Pestana { CONTACTOS, LLAMAR, MENSAJES, BILLETERA, AJUSTES }
