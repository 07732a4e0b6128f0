/*
 * Callback that passes a LlamadaVideoAccion for the contact to X39CallActivity.conPermisos, which
 * decides when it runs.
 */
package io.livekit.android.sample

import org.x39.bolsillo.Agenda

internal class LlamadaVideoConPermisosAccion(private val activity: X39CallActivity, private val contacto: Agenda.Contacto):
    () -> Unit {
    override fun invoke() {
        activity.conPermisos(LlamadaVideoAccion(activity, contacto))
    }
}
