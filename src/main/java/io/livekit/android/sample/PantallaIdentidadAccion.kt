/*
 * Callback that calls X39CallActivity.pantallaIdentidad when invoked.
 */
package io.livekit.android.sample

internal class PantallaIdentidadAccion(private val activity: X39CallActivity): () -> Unit {
    override fun invoke() {
        activity.pantallaIdentidad()
    }
}
