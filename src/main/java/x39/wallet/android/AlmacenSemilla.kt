package x39.wallet.android

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.system.Os
import android.system.OsConstants

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

/**
 * Semilla cifrada con una clave AES-GCM del Keystore de Android, atada a
 * autenticación biométrica o credencial del dispositivo.
 *
 * - La clave se genera en StrongBox si el equipo lo tiene; si no, en el
 *   Keystore normal.
 * - Cada uso de la clave exige autenticar con el `BiometricPrompt`.
 * - Enrolar una biometría nueva invalida la clave.
 * - Cada almacén usa su propio alias (por defecto, el del perfil actual):
 *   borrar o regenerar una clave no toca a las demás.
 */
class AlmacenSemilla(
    context: Context,
    private val alias: String = PerfilBilletera.actual.aliasSemilla,
) {

    private val dir: File =
        PerfilBilletera.actual.directorio(context.noBackupFilesDir)
    private val fichero = File(dir, "semilla.enc")
    private val almacen: KeyStore = KeyStore.getInstance(PROVEEDOR).apply { load(null) }

    enum class Estado {
        /** Sin semilla en disco. */
        SIN_SEMILLA,

        /** Clave lista y semilla lista para descifrar. */
        LISTA,

        /**
         * El fichero existe pero la clave ya no: un evento de enrolamiento
         * biométrico la invalidó.
         */
        CLAVE_INVALIDADA,
    }

    fun estado(): Estado = when {
        !fichero.exists() -> Estado.SIN_SEMILLA
        // The file is checked first, so with no file the state is SIN_SEMILLA whether or not a key
        // exists. A file whose key alias is gone is reported as CLAVE_INVALIDADA.
        !almacen.containsAlias(alias) -> Estado.CLAVE_INVALIDADA
        else -> Estado.LISTA
    }

    /**
     * Crea la clave si falta. Devuelve `true` si quedó respaldada por el
     * secure element dedicado (StrongBox); `false` = TEE. Idempotente.
     */
    fun asegurarClave(): Boolean {
        // An existing key is reused as is, and the StrongBox answer is read back from that key.
        if (almacen.containsAlias(alias)) return esStrongBox()
        fun generar(strongBox: Boolean): SecretKey {
            val spec = KeyGenParameterSpec
                .Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                // GCM cifra cada mensaje contra la misma clave: exigir IV
                // aleatoria del provider, nunca una que ofrezca el llamador.
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(true) // sin biometría-o-PIN, la clave no se puede usar
                .apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        setUserAuthenticationParameters(
                            0, // cada uso autentica; nada de ventanas
                            KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL,
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        setUserAuthenticationValidityDurationSeconds(-1)
                    }
                }
                .apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        setInvalidatedByBiometricEnrollment(true)
                    }
                }
                .apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        setUnlockedDeviceRequired(true)
                    }
                }
                .apply {
                    // StrongBox is only requested from P, the first level with
                    // setIsStrongBoxBacked.
                    if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        setIsStrongBoxBacked(true)
                    }
                }
                .build()
            val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVEEDOR)
            gen.init(spec)
            return gen.generateKey()
        }

        // From P, StrongBox is tried first and a StrongBoxUnavailableException falls back to the
        // TEE. Before P the key always goes to the TEE and the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return try {
                generar(strongBox = true)
                true
            } catch (_: StrongBoxUnavailableException) {
                // Sin StrongBox: la clave queda en el TEE.
                generar(strongBox = false)
                false
            }
        }
        generar(strongBox = false)
        return false
    }

    /**
     * A missing alias gives the same ClaveInvalidadaException as a permanently invalidated key.
     */
    private fun clave(): SecretKey = almacen.getKey(alias, null) as? SecretKey
        ?: throw ClaveInvalidadaException()

    /**
     * Cifrador para **guardar**. El llamador lo autentica con el
     * `BiometricPrompt` y entrega el mnemónico con [guardar].
     */
    fun prepararCifrado(): Cipher = try {
        Cipher.getInstance(TRANSFORMACION).apply {
            // No IV is passed because randomized encryption is required, so the provider picks it.
            // guardar reads it back from the cipher.
            init(Cipher.ENCRYPT_MODE, clave())
        }
    } catch (e: KeyPermanentlyInvalidatedException) {
        throw ClaveInvalidadaException(e)
    }

    /** Cifra el mnemónico y lo persiste. El primer byte es la versión del formato. */
    fun guardar(cipherAutenticado: Cipher, mnemonico: Mnemonico) {
        val iv = cipherAutenticado.iv
        // Exactly 12 bytes, matching the one-byte length written to the header and the check in
        // leerFichero.
        require(iv != null && iv.size == 12) { "IV de GCM inesperado" }
        // AAD: cualquier byte tocado (versión, longitud) rompe el tag.
        val aad = byteArrayOf(VERSION, iv.size.toByte())
        // The plaintext bytes are only reachable inside usar.
        val cifrado = mnemonico.usar { claro ->
            cipherAutenticado.updateAAD(aad)
            // The output includes the 16-byte GCM tag. For example, 20 plaintext bytes give 36
            // output bytes.
            val salida = ByteBuffer.allocate(cipherAutenticado.getOutputSize(claro.remaining()))
            cipherAutenticado.doFinal(claro, salida)
            salida.flip()
            ByteArray(salida.remaining()).also { salida.get(it) }
        }
        dir.mkdirs()
        // The data is written to a temporary file, synced, then renamed, so semilla.enc is always
        // either the previous version or a complete new one.
        val tmp = File(dir, "semilla.enc.tmp")
        FileOutputStream(tmp).use { out ->
            out.write(aad)
            out.write(iv)
            out.write(cifrado)
            out.fd.sync()
        }
        // Access is first removed for everyone, then granted back to the owner only.
        tmp.setReadable(false, false); tmp.setReadable(true, true)
        tmp.setWritable(false, false); tmp.setWritable(true, true)
        // If the rename fails, the temporary file is deleted and the previous semilla.enc stays as
        // it was.
        if (!tmp.renameTo(fichero)) {
            tmp.delete()
            throw IOException("no se pudo guardar la semilla cifrada")
        }
        // Syncing the directory makes the rename itself durable, not just the file contents.
        fsyncDirectorio(dir)
    }

    private fun fsyncDirectorio(d: File) {
        val fd = Os.open(d.path, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(fd)
        } finally {
            Os.close(fd)
        }
    }

    /**
     * Descifrador para **leer**, inicializado con la IV guardada. Requiere
     * el fichero presente: sin él no hay nada que descifrar.
     */
    fun prepararDescifrado(): Cipher {
        // Only the IV is used here, and leer reads the file again. Without a file, check throws
        // IllegalStateException.
        val (iv, _) = leerFichero()
        return try {
            Cipher.getInstance(TRANSFORMACION).apply {
                // A 128-bit tag matches the tag length produced when saving.
                init(Cipher.DECRYPT_MODE, clave(), GCMParameterSpec(128, iv))
            }
        } catch (e: KeyPermanentlyInvalidatedException) {
            throw ClaveInvalidadaException(e)
        }
    }

    /** Descifra la semilla autenticada. El mnemónico vive lo mínimo posible. */
    fun leer(cipherAutenticado: Cipher): Mnemonico {
        val (iv, cifrado) = leerFichero()
        // The direct buffer holds the plaintext and is wiped before rethrowing, for example when
        // altered data or AAD fails the tag check.
        val salida = ByteBuffer.allocateDirect(cipherAutenticado.getOutputSize(cifrado.size))
        try {
            // These must be the same two header bytes that guardar wrote as AAD.
            cipherAutenticado.updateAAD(byteArrayOf(VERSION, iv.size.toByte()))
            cipherAutenticado.doFinal(ByteBuffer.wrap(cifrado), salida)
        } catch (e: Exception) {
            Mnemonico.borrar(salida)
            throw e
        }
        salida.flip()
        return Mnemonico.deBufferDirecto(salida)
    }

    /**
     * Borra la clave y genera una nueva. Devuelve `true` si quedó
     * respaldada por StrongBox.
     */
    fun regenerarClave(): Boolean {
        // The new key cannot decrypt an existing semilla.enc encrypted under the old one, so the
        // seed must be saved again before it is read.
        if (almacen.containsAlias(alias)) almacen.deleteEntry(alias)
        return asegurarClave()
    }

    /**
     * This also removes a temporary file left behind by an interrupted guardar.
     */
    fun borrarTodo() {
        fichero.delete()
        File(dir, "semilla.enc.tmp").delete()
        if (almacen.containsAlias(alias)) almacen.deleteEntry(alias)
    }

    private fun esStrongBox(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        return try {
            val key = clave()
            val factory = SecretKeyFactory.getInstance(key.algorithm, PROVEEDOR)
            @Suppress("UNCHECKED_CAST")
            val info = factory.getKeySpec(key, KeyInfo::class.java) as KeyInfo
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
            } else {
                @Suppress("DEPRECATION")
                info.isInsideSecureHardware // antes de S solo se sabe si está en hardware seguro
            }
        } catch (_: Exception) {
            // Any failure while reading the key's information reports false.
            false
        }
    }

    private fun leerFichero(): Pair<ByteArray, ByteArray> {
        check(fichero.exists()) { "no hay semilla guardada" }
        val bytes = fichero.readBytes()
        // The header needs at least 3 bytes and the version byte VERSION.
        require(bytes.size > 2 && bytes[0] == VERSION) { "fichero de semilla ilegible" }
        val longitudIv = bytes[1].toInt()
        // The IV length byte must be 12, and at least one byte must follow the IV.
        require(longitudIv == 12 && bytes.size > 2 + longitudIv) { "fichero de semilla ilegible" }
        return bytes.copyOfRange(2, 2 + longitudIv) to bytes.copyOfRange(2 + longitudIv, bytes.size)
    }

    companion object {
        const val ALIAS_POR_DEFECTO = "x39-wallet-semilla"
        private const val PROVEEDOR = "AndroidKeyStore"
        private const val TRANSFORMACION = "AES/GCM/NoPadding"
        /**
         * VERSION is both the first byte of the file and the first byte of the AAD.
         */
        private const val VERSION: Byte = 1
    }
}
