/*
 * Starts a call to the contact's bh and nombre, passing true where the other call actions pass
 * false.
 */
package io.livekit.android.sample

import org.x39.bolsillo.Agenda

internal class LlamadaVideoAccion(private val activity: X39CallActivity, private val contacto: Agenda.Contacto): () -> Unit {

    override fun invoke() {
        activity.iniciarLlamada(contacto.bh, contacto.nombre, true)
    }
}
