/*
 * Callback that starts the EscanerQr screen through the call activity's escaner launcher, which
 * receives the scan result.
 */
package io.livekit.android.sample

import android.content.Intent

internal class AbrirEscanerCifrarAccion(private val activity: X39CallActivity): () -> Unit {
    override fun invoke() {
        activity.escaner.launch(Intent(activity, EscanerQr::class.java))
    }
}
