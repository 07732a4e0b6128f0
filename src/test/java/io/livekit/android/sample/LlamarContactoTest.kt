/*
 * Tests the permission check before a call. The video button asks for microphone and camera. With
 * the camera refused, a toast explains why and nothing rings on the second phone. Once both
 * permissions are granted, the video button rings as "video" and switches to the call tab. After
 * hanging up, the contacts tab's "Llamar" button rings as "audio".
 */
package io.livekit.android.sample

import android.Manifest
import android.content.pm.PackageManager
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LlamarContactoTest {

    @Test
    fun trasElPermisoElOtroOyeSonarConElMedioPedido() {
        val (senal, segundo) = Escenario.conSegundo()
        val a = Escenario.abrirPrincipal()

        Escenario.pulsar(a, "Videollamada")
        val pedido = shadowOf(a).lastRequestedPermission
        // Both permissions are requested together, in this order.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), pedido.requestedPermissions.toList())
        // Refused: nothing rings.
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals("Sin permiso para el micrófono o la cámara no se puede llamar", Escenario.ultimoToast())
        // An empty one-second poll shows that no ring was sent.
        assertNull(segundo.eventos.poll(1, TimeUnit.SECONDS))

        shadowOf(Escenario.app as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        Escenario.pulsar(a, "Videollamada")
        assertEquals("sonando:video", segundo.eventos.poll(10, TimeUnit.SECONDS))
        assertEquals(Pestana.LLAMAR, a.pestana)
        Escenario.pulsar(a, "Colgar")
        assertEquals("colgado", segundo.eventos.poll(10, TimeUnit.SECONDS))

        Escenario.pulsar(a, "Contactos")
        // first picks the earliest "Llamar" button in tree order.
        Escenario.vistas(a.window.decorView).first { it is android.widget.Button && it.text == "Llamar" }.performClick()
        assertEquals("sonando:audio", segundo.eventos.poll(10, TimeUnit.SECONDS))
        senal.parar()
    }
}
