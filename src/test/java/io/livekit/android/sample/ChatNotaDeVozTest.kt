/*
 * Records a voice note from the chat and checks that it leaves as an AUDIO file with the recorded
 * bytes. Then receives a note and checks that its Listen button starts playback. The host stands
 * in for the microphone by writing the recorder's output file. It stands in for the decoder by
 * describing any media source to the shadow player. The recorder and the player are private fields
 * of the chat screen, read by reflection.
 */
package io.livekit.android.sample

import android.Manifest
import android.media.MediaPlayer
import android.media.MediaRecorder
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ChatNotaDeVozTest {

    @Test
    fun unaNotaGrabadaSaleComoAudioYUnaRecibidaSeEscucha() {
        val (senal, segundo) = Escenario.conSegundo()
        // With the permission already granted, pressing the button records at once instead of
        // asking.
        shadowOf(Escenario.app as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val chat = Escenario.abrirChat(segundo.yo.bh)

        Escenario.pulsar(chat, "Nota de voz")
        assertTrue("Grabando… pulsa para parar" in Escenario.textos(chat))
        // The microphone's part: the recorder's shadow writes nothing, so the host does.
        val grabadora = X39ChatActivity::class.java.getDeclaredField("grabadora").apply { isAccessible = true }.get(chat) as MediaRecorder
        // Known bytes, so the chunks that arrive can be compared with them.
        val voz = ByteArray(5000) { (it % 251).toByte() }
        File(shadowOf(grabadora).outputPath).writeBytes(voz)
        // The recording button, found by its changed label, stops the recording.
        Escenario.pulsar(chat, "Grabando… pulsa para parar")
        // The note is sent only after this confirmation.
        Escenario.botonDialogo(android.app.AlertDialog.BUTTON_POSITIVE)
        val (nota, bytes) = segundo.ficheroRecibido()!!
        assertEquals("AUDIO", nota.getString("cl"))
        assertArrayEquals(voz, bytes)

        // The player's part: the device's decoder knows the note.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(2000, 0) }
        segundo.mandarFichero("abcdef", "nota.m4a", "audio/mp4", "AUDIO", voz)
        assertTrue(Escenario.esperar { "Escuchar" in Escenario.textos(chat) })
        Escenario.pulsar(chat, "Escuchar")
        // While the note plays, the button reads "Parar".
        assertTrue(Escenario.textos(chat).toString(), "Parar" in Escenario.textos(chat))
        val reproductor = X39ChatActivity::class.java.getDeclaredField("reproductor").apply { isAccessible = true }.get(chat) as MediaPlayer
        // The player must have been started, not just prepared.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(reproductor).state)
        senal.parar()
    }
}
