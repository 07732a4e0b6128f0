// Stand-in for the app's host (an Android phone): Robolectric runs the app here. It does the
// host's part only: it starts the application the manifest names and reports what came up.
// Run by the README's start command (mvn … exec:exec@arrancar), not by the tests.
package io.livekit.android.sample

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Anfitrion {

    @Test
    fun arrancar() {
        val app = RuntimeEnvironment.getApplication()
        println("X39: ${app.javaClass.name} arrancada (${app.getString(R.string.app_name)})")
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
