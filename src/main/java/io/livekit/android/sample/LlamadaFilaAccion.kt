/*
 * Callback that starts a call with the contact's bh and nombre, passing false as the final flag.
 */
package io.livekit.android.sample

import org.x39.bolsillo.Agenda

internal class LlamadaFilaAccion(private val activity: X39CallActivity, private val contacto: Agenda.Contacto): () -> Unit {
    override fun invoke() {
        activity.iniciarLlamada(contacto.bh, contacto.nombre, false)
    }
}
