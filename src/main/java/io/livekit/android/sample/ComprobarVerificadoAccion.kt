/*
 * Callback that re-reads the contact from X39App.agenda and shows a toast when it is missing or
 * unverified. It always ends by calling trasComparar.
 */
package io.livekit.android.sample

import org.x39.bolsillo.Agenda

internal class ComprobarVerificadoAccion(
    private val contacto: Agenda.Contacto,
    private val activity: X39CallActivity
): () -> Unit {
    override fun invoke() {
        val guardado = X39App.agenda.contacto(contacto.bh)
        if (guardado?.verificado != true)
            activity.toast(activity.getString(R.string.x39_contacto_guardado_sin_verificar))
        activity.trasComparar()
    }
}
