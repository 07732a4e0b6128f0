package io.livekit.android.sample

import android.content.Context

/**
 * Ajustes de los servidores, en las preferencias de la app: la URL de la señalización
 * (`ws://` o `wss://`), su PIN, la URL de LiveKit y el panel del nodo propio con su token.
 * Vacíos hasta que se ponen.
 */
object Config {
    private const val PREFS = "x39_config"
    private const val SENAL = "url_senal"
    private const val PIN = "pin_senal"
    private const val LIVEKIT = "url_livekit"
    private const val NODO = "url_nodo"
    private const val TOKEN_NODO = "token_nodo"

    fun urlSenal(c: Context): String = prefs(c).getString(SENAL, "") ?: ""
    fun pinSenal(c: Context): String = prefs(c).getString(PIN, "") ?: ""
    fun urlLiveKit(c: Context): String = prefs(c).getString(LIVEKIT, "") ?: ""

    /** El panel HTTP del nodo propio y su token de lectura. */
    fun urlNodo(c: Context): String = prefs(c).getString(NODO, "") ?: ""
    fun tokenNodo(c: Context): String = prefs(c).getString(TOKEN_NODO, "") ?: ""

    fun guardarNodo(c: Context, url: String, token: String) {
        prefs(c).edit().putString(NODO, url.trim()).putString(TOKEN_NODO, token.trim()).apply()
    }

    /** Guarda los tres valores. */
    fun guardar(c: Context, urlSenal: String, pin: String, urlLiveKit: String) {
        prefs(c).edit()
            .putString(SENAL, urlSenal.trim())
            .putString(PIN, pin.trim())
            .putString(LIVEKIT, urlLiveKit.trim())
            .apply()
    }

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
