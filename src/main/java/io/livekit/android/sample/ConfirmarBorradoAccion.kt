/*
 * Callback that hands one contact to X39CallActivity.confirmarBorrado.
 */
package io.livekit.android.sample

import org.x39.bolsillo.Agenda

internal class ConfirmarBorradoAccion(private val activity: X39CallActivity, private val contacto: Agenda.Contacto): () ->
    Unit {

    override fun invoke() {
        activity.confirmarBorrado(contacto)
    }
}
