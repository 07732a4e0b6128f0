// Stand-in for the app's host (an Android phone): Robolectric runs the app here. It does the
// host's part only: the Android Keystore stand-in, the signalling server stand-in on 127.0.0.1,
// the app's settings pointed at it (as a person would type them), and the system's start of the
// application and of the service the app asks for; then it reports what came up.
// Run by the README's start command (mvn … exec:exec@arrancar), not by the tests.
package io.livekit.android.sample

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.x39.keystore.AlmacenAndroid
import org.x39.senal.ServidorSenal
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Anfitrion {

    @Test
    fun arrancar() {
        AlmacenAndroid.instalar()
        val senal = ServidorSenal(System.getProperty("x39.puerto.senal", "0").toInt(), null, null)
        senal.arrancar()
        val url = "ws://127.0.0.1:${senal.puerto()}"
        println("X39: señalización en $url")

        val app = RuntimeEnvironment.getApplication()
        println("X39: ${app.javaClass.name} arrancada (${app.getString(R.string.app_name)})")
        Config.guardar(app, url, "", "")

        // The app asks for its service at start; the system creates it.
        ServicioX39.arrancar(app)
        val intento = shadowOf(app).nextStartedService
        Robolectric.buildService(ServicioX39::class.java, intento).create().startCommand(0, 1)
        println("X39: ${ServicioX39::class.java.simpleName} en marcha")

        val fin = System.currentTimeMillis() + 15_000
        while (!BusUi.enLinea && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        println("X39: motor ${if (BusUi.enLinea) "en línea" else "SIN LÍNEA"} · identidad ${X39App.identidad.bh}")
        val gestor = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        shadowOf(gestor).allNotifications.forEach {
            println("X39: notificación «${it.extras.getCharSequence("android.title")} · ${it.extras.getCharSequence("android.text")}»")
        }
        senal.parar()
        check(BusUi.enLinea) { "el motor no llegó a estar en línea" }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val r = JUnitCore.runClasses(Anfitrion::class.java)
            r.failures.forEach { println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
