/*
 * Callback that opens X39ChatActivity's chat for one contact, keyed by its bh value.
 */
package io.livekit.android.sample

import org.x39.bolsillo.Agenda

internal class AbrirChatAccion(private val activity: X39CallActivity, private val contacto: Agenda.Contacto): () -> Unit {
    override fun invoke() {
        X39ChatActivity.abrir(activity, contacto.bh)
    }
}
