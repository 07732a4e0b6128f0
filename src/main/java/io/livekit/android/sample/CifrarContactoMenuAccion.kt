/*
 * Menu callback that forwards one contact to X39CallActivity.cifrarContacto.
 */
package io.livekit.android.sample

import org.x39.bolsillo.Agenda

internal class CifrarContactoMenuAccion(private val activity: X39CallActivity, private val contacto: Agenda.Contacto): () -> Unit {
    override fun invoke() {
        activity.cifrarContacto(contacto)
    }
}
