/*
 * Starts a call to the contact with false as the final flag, the same call LlamadaFilaAccion
 * makes.
 */
package io.livekit.android.sample

import org.x39.bolsillo.Agenda

internal class LlamadaMenuAccion(private val activity: X39CallActivity, private val contacto: Agenda.Contacto):
    () -> Unit {
    override fun invoke() {
        activity.iniciarLlamada(contacto.bh, contacto.nombre, false)
    }
}
