@file:JvmName("NodoX39Kt")

package x39.wallet.android

/**
 * La línea corta que dice qué nodo se usa.
 */
fun ConfigNodo?.descripcionNodo(): String {
    if (this == null) return "sin configurar"
    // X39 tunnel mode wins. The host is shown only for other configs.
    if (tunel == ModoTunel.X39) return "X-39 por túnel"
    return "el tuyo (${host()})"
}
