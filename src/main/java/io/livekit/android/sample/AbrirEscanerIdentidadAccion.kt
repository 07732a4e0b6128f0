package io.livekit.android.sample

import android.content.Intent

internal class AbrirEscanerIdentidadAccion(private val activity: X39CallActivity): () -> Unit {

    override fun invoke() {
        // Abre la cámara para escanear un QR de identidad.
        activity.escaner.launch(Intent(activity, EscanerQr::class.java))
    }
}
