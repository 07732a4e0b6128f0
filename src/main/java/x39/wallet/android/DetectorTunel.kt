/*
 * Declares how the tunnel's state is diagnosed, returning a DiagnosticoTunel.
 */
package x39.wallet.android

/** Diagnostica el estado del túnel. */
fun interface DetectorTunel {
    fun diagnosticar(): DiagnosticoTunel
}
