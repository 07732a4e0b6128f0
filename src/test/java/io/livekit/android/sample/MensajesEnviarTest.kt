/*
 * Tests sending text. A message reaches the second phone under the same id and moves to ENVIADO,
 * then to ENTREGADO when the second phone answers with a "recibido" notice. Once the second phone
 * disconnects, a new message is sealed but stays PENDIENTE. @Before gives each test a fresh server
 * and second phone, and @After stops the server.
 */
package io.livekit.android.sample

import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MensajesEnviarTest {
    private lateinit var senal: org.x39.senal.ServidorSenal
    private lateinit var segundo: SegundoTelefono

    @Before
    fun enLineaConElSegundoTelefono() {
        Escenario.conSegundo().let { senal = it.first; segundo = it.second }
    }

    @After
    fun parar() = senal.parar()

    /**
     * Looks the message up by id; single fails if the id is missing or appears twice.
     */
    private fun estado(id: String) = Mensajes.conversacion(segundo.yo.bh).single { it.id == id }.estado

    @Test
    fun unTextoLlegaSeAcusaYSeEntregaYSinElOtroQuedaPendiente() {
        val m = Mensajes.enviar(segundo.yo.bh, "¿Nos vemos a las ocho?")
        // The pair's first element is the message id as it arrived, so it must match the local
        // one.
        val (id, carga) = segundo.abiertos.poll(10, TimeUnit.SECONDS)!!
        assertEquals(m.id, id)
        assertEquals("¿Nos vemos a las ocho?", carga.getString("t"))
        assertTrue(Escenario.esperar { estado(m.id) == Mensajes.Estado.ENVIADO })
        segundo.mandarAviso("recibido", m.id)
        assertTrue(Escenario.esperar { estado(m.id) == Mensajes.Estado.ENTREGADO })

        // A phone that is not connected: the message stays queued.
        segundo.nucleo.parar()
        // Gives the server time to see the second phone leave before sending.
        Thread.sleep(500)
        val m2 = Mensajes.enviar(segundo.yo.bh, "¿Sigues ahí?")
        assertTrue(m2.selladoEn > 0)
        // assertFalse requires the state to stay PENDIENTE for the whole wait.
        assertFalse(Escenario.esperar(3) { estado(m2.id) != Mensajes.Estado.PENDIENTE })
    }
}
