/*
 * Callback that validates a name and a public identity typed into two fields and saves a contact
 * to X39App.agenda. Text starting with X39ID1: is split into KEM and signature keys, saved
 * unverified, and then fingerprint confirmation opens. Any other text is decoded as a Base64
 * signature key alone and saved, and the contacts tab is repainted. The user's own identity is
 * refused. Any exception during parsing or saving ends in a single 'identity not valid' toast.
 */
package io.livekit.android.sample

import android.util.Base64
import android.widget.EditText
import org.x39.bolsillo.Mensajeria

internal class GuardarIdentidadAccion(
    private val nombre: EditText,
    private val clave: EditText,
    private val activity: X39CallActivity
): () -> Unit {
    override fun invoke() {
        val nombreTexto = nombre.text.toString().trim()
        val claveTexto = clave.text.toString().trim()
        if (nombreTexto.isEmpty() || claveTexto.isEmpty()) {
            activity.toast(activity.getString(R.string.x39_nombre_e_identidad))
            return
        }
        try {
            if (claveTexto.startsWith("X39ID1:")) {
                // Identidad en texto: los primeros 1568 bytes son la clave KEM y el resto
                // la de firma. Se guarda sin verificar y se piden las huellas.
                val bytes = Mensajeria.identidadDeTexto(claveTexto)!!
                // If identidadDeTexto returns null, !! throws and the catch below reports an
                // invalid identity. Data shorter than KEM_PK throws here too.
                val kemPub = bytes.copyOfRange(0, Mensajeria.KEM_PK)
                val dsaPub = bytes.copyOfRange(Mensajeria.KEM_PK, bytes.size)
                // return activity.toast(...) shows the message and exits, so nothing is saved.
                if (activity.esPropia(dsaPub, kemPub)) return activity.toast(
                    activity.getString(
                        R.string.x39_identidad_propia
                    )
                )
                val id = X39App.agenda.guardar(nombreTexto, dsaPub, kemPub)
                activity.toast(activity.getString(R.string.x39_contacto_guardado_sin_verificar))
                activity.pestana = Pestana.CONTACTOS
                X39App.agenda.contacto(id)?.let { activity.confirmarHuellas(it) }
            } else {
                // Malformed Base64 makes decode throw, which lands in the same catch.
                val dsaPub = Base64.decode(claveTexto, Base64.NO_WRAP)
                if (activity.esPropia(dsaPub)) return activity.toast(
                    activity.getString(
                        R.string.x39_identidad_propia
                    )
                )
                X39App.agenda.guardar(nombreTexto, dsaPub)
                activity.toast(activity.getString(R.string.x39_contacto_guardado))
                activity.pestana = Pestana.CONTACTOS
                activity.pintar(activity.marco())
            }
        } catch (e: Exception) {
            activity.toast(activity.getString(R.string.x39_identidad_no_valida))
        }
    }
}
