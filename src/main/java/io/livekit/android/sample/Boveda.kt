package io.livekit.android.sample

import android.content.Context
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.x39.bolsillo.ApiCompat
import org.x39.bolsillo.Identidad
import org.x39.bolsillo.Mensajeria

/**
 * Bóveda de la app: blobs con nombre sellados con AES-GCM bajo una clave del Android Keystore,
 * que nunca sale del almacén. En disco solo queda `iv | cifrado` en `files/boveda/<nombre>`.
 * La identidad y el par de cifrado viven aquí, creados una vez.
 */
object Boveda {
    private const val ALIAS = "x39_boveda"
    private const val IV = 12
    private const val IDENTIDAD = "identidad"
    private const val KEM = "kem"

    @Synchronized
    fun abrir(c: Context, nombre: String): ByteArray? {
        val f = fichero(c, nombre)
        if (!f.exists()) return null
        val b = f.readBytes()
        val cifra = Cipher.getInstance("AES/GCM/NoPadding")
        cifra.init(Cipher.DECRYPT_MODE, clave(), GCMParameterSpec(128, b, 0, IV))
        return cifra.doFinal(b, IV, b.size - IV)
    }

    @Synchronized
    fun sellar(c: Context, nombre: String, datos: ByteArray) {
        val cifra = Cipher.getInstance("AES/GCM/NoPadding")
        cifra.init(Cipher.ENCRYPT_MODE, clave())
        val sellado = cifra.iv + cifra.doFinal(datos)
        // Written beside and renamed over, so a crash never leaves half a blob.
        val f = fichero(c, nombre)
        val tmp = File(f.parentFile, "$nombre.tmp")
        tmp.writeBytes(sellado)
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    @Synchronized
    fun borrar(c: Context, nombre: String) {
        fichero(c, nombre).delete()
    }

    /** La identidad del teléfono: la semilla se crea una vez y queda sellada. */
    @Synchronized
    fun identidad(c: Context): Identidad {
        abrir(c, IDENTIDAD)?.let { return Identidad.desdeSemilla(it) }
        val nueva = Identidad.crear()
        sellar(c, IDENTIDAD, nueva.seed)
        return nueva
    }

    /** El par de cifrado (ML-KEM): pública (1568) y secreta (3168), creado una vez. */
    @Synchronized
    fun clavesKem(c: Context): Pair<ByteArray, ByteArray> {
        val par = abrir(c, KEM) ?: Mensajeria.nuevoParCifrado().also { sellar(c, KEM, it) }
        return Pair(par.copyOfRange(0, Mensajeria.KEM_PK), par.copyOfRange(Mensajeria.KEM_PK, par.size))
    }

    private fun fichero(c: Context, nombre: String): File =
        File(c.applicationContext.filesDir, "boveda").apply { mkdirs() }.let { File(it, nombre) }

    private fun clave(): SecretKey {
        val almacen = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (almacen.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        val g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        g.init(
            ApiCompat.newKeyGenParameterSpecBuilder(
                ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return g.generateKey()
    }
}
