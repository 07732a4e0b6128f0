/*
 * Callback that reads pasted identity text from a field and applies it to one contact through
 * aplicarIdentidad.
 */
package io.livekit.android.sample

import android.widget.EditText
import org.x39.bolsillo.Agenda

internal class CifrarContactoAccion(
    private val campo: EditText,
    private val activity: X39CallActivity,
    private val contacto: Agenda.Contacto
): () -> Unit {
    override fun invoke() {
        val texto = campo.text.toString().trim()
        // Blank or whitespace-only input only shows a hint toast.
        if (texto.isEmpty()) {
            activity.toast(activity.getString(R.string.x39_cifrar_pega))
            return
        }
        // Only on success is the contact re-read from X39App.agenda and fingerprint confirmation
        // opened. If the lookup returns null, nothing is shown.
        if (activity.aplicarIdentidad(contacto.bh, texto, false)) {
            X39App.agenda.contacto(contacto.bh)?.let { activity.confirmarHuellas(it) }
        }
    }
}
