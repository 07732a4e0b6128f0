package io.livekit.android.sample

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/** Idioma a mano de la UI x39. "" = el del teléfono. */
object Idioma {

    /** "" = seguir al teléfono. El resto, etiquetas BCP-47. Orden = el del menú. */
    val ETIQUETAS = arrayOf("", "es", "en", "zh-CN", "ja", "ar")

    /**
     * Parallel to ETIQUETAS, with the same order and length. Index 0 is replaced at runtime.
     */
    private val NOMBRES = arrayOf("", "Español", "English", "中文", "日本語", "العربية")

    /** La etiqueta actual ("" si va por el del teléfono). */
    fun actual(): String {
        val l = AppCompatDelegate.getApplicationLocales()
        if (l.isEmpty) return ""
        // Only the language is compared, so "zh-TW" matches "zh-CN". A language not in the list
        // falls back to "".
        return l[0]!!.language.let { idioma ->
            // "zh" pelado no cabe en nuestra lista de regiones; lo casamos con el primero.
            ETIQUETAS[(0 until ETIQUETAS.size).firstOrNull {
                ETIQUETAS[it].isNotEmpty() && ETIQUETAS[it].substringBefore('-') == idioma
            } ?: 0]
        }
    }

    /** Nombres para el menú, cada uno en su propio idioma; el primero es el del sistema. */
    fun nombres(c: Context): Array<String> {
        val r = NOMBRES.copyOf()
        r[0] = c.getString(R.string.x39_idioma_sistema)
        return r
    }

    /**
     * coerceAtLeast keeps a -1 from indexOf from becoming an out-of-range index.
     */
    fun nombreActual(c: Context): String =
        nombres(c)[ETIQUETAS.indexOf(actual()).coerceAtLeast(0)]

    /** Cambia el idioma del interfaz y vuelve a arrancar el servicio. */
    fun poner(c: Context, etiqueta: String) {
        AppCompatDelegate.setApplicationLocales(
            if (etiqueta.isEmpty()) LocaleListCompat.getEmptyLocaleList()
            else LocaleListCompat.forLanguageTags(etiqueta)
        )
        ServicioX39.arrancar(c.applicationContext)
    }
}
