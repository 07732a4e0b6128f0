/*
 * Joins a list of strings with single spaces, so [ab, cd] gives "ab cd".
 */
package io.livekit.android.sample

internal object HuellaGruposFormato: (List<String>) -> CharSequence {
    override fun invoke(it: List<String>): CharSequence {
        return it.joinToString(" ")
    }
}
