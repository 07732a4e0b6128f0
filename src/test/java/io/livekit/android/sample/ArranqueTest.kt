/*
 * Starts the application under Robolectric and checks that it is the app's own SampleApplication
 * with Spanish strings. Also opens the QR scanner with no camera permission and checks that it
 * tells the person so.
 */
package io.livekit.android.sample

import android.Manifest
import android.content.pm.PackageManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {

    @Test
    fun arrancaLaAplicacionYLeeSusTextosEnCastellano() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is SampleApplication)
        // The default configuration resolves this resource to its Spanish text.
        assertEquals("Apunta al código QR", app.getString(R.string.x39_escaner_apunta))
    }

    @Test
    fun elEscanerSinPermisoDeCamaraLoDice() {
        val escaner = Robolectric.buildActivity(EscanerQr::class.java).setup().get()
        assertTrue(escaner is AppCompatActivity)
        // Setting up the scanner already asks for permission, so the shadow holds that request.
        val pedido = shadowOf(escaner).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, pedido.requestedPermissions.single())
        // Answers the same request code with a denial, as the system dialog would.
        escaner.onRequestPermissionsResult(
            pedido.requestCode, pedido.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        val textos = mutableListOf<String>()
        // Collects the text of every TextView, depth first, under the window's root view.
        fun recorrer(v: android.view.View) {
            if (v is TextView) textos += v.text.toString()
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) recorrer(v.getChildAt(i))
        }
        recorrer(escaner.window.decorView)
        // The list is passed as the message, so a failure shows every text that was found.
        assertTrue(textos.toString(), "No se puede usar la cámara" in textos)
    }
}
