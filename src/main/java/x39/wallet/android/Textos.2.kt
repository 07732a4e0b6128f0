package x39.wallet.android

import android.content.Context

/**
 * Resuelve un texto de pantalla con los recursos localizados del Context;
 * la lista de cadenas vive en Textos.
 */
fun Context.textoPantalla(interno: String?): String =
    Textos.traducir(interno ?: "") { i, args -> getString(i, *args.toTypedArray()) }
