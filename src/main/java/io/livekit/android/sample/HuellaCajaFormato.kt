/*
 * Joins a list of strings with two spaces between items, so [ab, cd] gives "ab  cd".
 */
package io.livekit.android.sample

internal object HuellaCajaFormato: (List<String>) -> CharSequence {
    override fun invoke(it: List<String>): CharSequence {
        return it.joinToString("  ")
    }
}
