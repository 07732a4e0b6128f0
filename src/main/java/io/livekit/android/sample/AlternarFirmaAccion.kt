/*
 * Callback that toggles the shared mostrandoFirma flag and then has X39CallActivity.pintarQr
 * redraw the qr image and pie text. The flip must happen before repainting so the redraw sees the
 * new state.
 */
package io.livekit.android.sample

import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class AlternarFirmaAccion(
    private val mostrandoFirma: Ref.BooleanRef,
    private val qr: ImageView,
    private val activity: X39CallActivity,
    private val pie: TextView,
    private val miKem: ByteArray
): () -> Unit {

    override fun invoke() {
        mostrandoFirma.element = !mostrandoFirma.element
        X39CallActivity.pintarQr(mostrandoFirma, qr, activity, pie, miKem)
    }
}
