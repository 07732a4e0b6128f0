/*
 * Keeps an ECDSA P-256 key pair in Android Keystore under a fixed alias, created on first use by
 * asegurarParClaves. From that key it derives a stable device id and signed request headers. Every
 * public key method calls asegurarParClaves before reading the key, so they work in any order.
 * Separately, an in-memory unlock time marks a session that expires after VENTANA_SESION_MS; since
 * the value lives only in memory, it is reset to locked whenever the process restarts.
 */
package io.livekit.android.sample

import android.app.KeyguardManager
import android.content.Context
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID

/**
 * Identidad de operador para Mi Nodo: clave en Android Keystore y firma nonce + timestamp.
 */
object IdentidadDispositivoMiNodo {

    private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
    /**
     * Changing the alias creates a new key, and so a new deviceId and public key.
     */
    private const val KEY_ALIAS = "x39_mi_nodo_operator_ecdsa_v1"

    /** Ventana de reuso de la sesion de Mi Nodo desde el ultimo desbloqueo PIN/biometria. */
    private const val VENTANA_SESION_MS = 24L * 60 * 60 * 1000

    /**
     * Volatile because registrarDesbloqueoExitoso and bloquearSesion may write it from a different
     * thread than the one reading it.
     */
    @Volatile
    private var ultimoDesbloqueoRealtimeMs: Long = 0L

    /**
     * True si hay un desbloqueo registrado y no ha pasado VENTANA_SESION_MS desde el.
     */
    fun sesionDesbloqueada(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Zero means no unlock has been recorded. elapsedRealtime does not follow changes to the
        // wall clock, so setting the phone's time cannot stretch the window.
        return ultimoDesbloqueoRealtimeMs > 0L &&
            (now - ultimoDesbloqueoRealtimeMs) < VENTANA_SESION_MS
    }

    fun registrarDesbloqueoExitoso() {
        ultimoDesbloqueoRealtimeMs = SystemClock.elapsedRealtime()
    }

    fun bloquearSesion() {
        ultimoDesbloqueoRealtimeMs = 0L
    }

    fun dispositivoTienePinOBiometria(context: Context): Boolean {
        return (context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)
            ?.isDeviceSecure == true
    }

    private fun asegurarParClaves() {
        // The lock keeps two threads from both finding the alias missing and generating competing
        // keys.
        synchronized(this) {
            val ks = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
            if (!ks.containsAlias(KEY_ALIAS)) {
                val generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC,
                    KEYSTORE_PROVIDER,
                )
                val spec = KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                )
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
                generator.initialize(spec)
                generator.generateKeyPair()
            }
        }
    }

    fun clavePublicaBase64(): String {
        asegurarParClaves()
        val ks = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        val entry = ks.getCertificate(KEY_ALIAS)
        return Base64.encodeToString(entry.publicKey.encoded, Base64.NO_WRAP)
    }

    fun deviceId(): String {
        asegurarParClaves()
        val ks = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        val derPublic = ks.getCertificate(KEY_ALIAS).publicKey.encoded
        val digest = MessageDigest.getInstance("SHA-256").digest(derPublic)
        // The first 16 bytes of the SHA-256 of the DER public key give 32 lowercase hex
        // characters.
        return digest.take(16).joinToString("") { byte -> "%02x".format(byte) }
    }

    fun cabecerasFirmadas(ruta: String): Map<String, String> {
        asegurarParClaves()
        // Unix time in seconds, not milliseconds.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        // A random UUID with its dashes removed, cut to 16 hex characters.
        val nonce = UUID.randomUUID().toString().replace("-", "").take(16)
        // The method is always GET, so a signed payload looks like "GET:<ruta>:<seconds>:<nonce>".
        val payloadFirma = "GET:$ruta:$timestamp:$nonce"

        val ks = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        val entry = ks.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
        val sig = Signature.getInstance("SHA256withECDSA").apply {
            initSign(entry.privateKey)
            update(payloadFirma.toByteArray(Charsets.UTF_8))
        }
        val firma = Base64.encodeToString(sig.sign(), Base64.NO_WRAP)

        // deviceId and clavePublicaBase64 each reload the keystore and call asegurarParClaves
        // again.
        return mapOf(
            "X-X39-Device-Id" to deviceId(),
            "X-X39-Timestamp" to timestamp,
            "X-X39-Nonce" to nonce,
            "X-X39-Signature" to firma,
            "X-X39-Public-Key" to clavePublicaBase64(),
        )
    }
}
