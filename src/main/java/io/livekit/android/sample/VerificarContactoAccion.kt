package io.livekit.android.sample

import org.x39.bolsillo.Agenda

internal class VerificarContactoAccion(
    private val contacto: Agenda.Contacto,
    private val activity: X39CallActivity
): () -> Unit {
    // — Las huellas coinciden: se guarda la verificación —
    override fun invoke() {
        // Stored first, so the flag stays set even if sending the photo fails.
        X39App.agenda.marcarVerificado(contacto.bh, true)
        // Una vez verificado, se le manda la foto propia, si la hay.
        Boveda.abrir(activity,"foto_mia")?.let {
            Mensajes.enviarFoto(contacto.bh, it)
        }
        activity.toast(activity.getString(R.string.x39_huellas_verificado, contacto.nombre))
        // Runs after the toast, whether or not a photo was sent.
        activity.trasComparar()
    }
}
