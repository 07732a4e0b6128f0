package x39.wallet.android

import android.content.Context
import android.os.Build

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import javax.crypto.Cipher

/**
 * La puerta del toque: cada uso de la clave del Keystore pasa por aquí.
 * El secreto no se lee sin confirmación de biometría-o-PIN del SO.
 */
object Autenticacion {

    // Desde R también vale la credencial del dispositivo.
    private val autenticadores: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // This is the same set of authenticators the key gets through
            // setUserAuthenticationParameters on R and later.
            BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        } else {
            // Before R only strong biometrics are allowed, which matches the key's per-use
            // authentication set with -1.
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        }

    /**
     * Estado del autenticador, tal como lo da `canAuthenticate`.
     * `BIOMETRIC_SUCCESS` indica que se puede pedir la autenticación.
     */
    fun disponible(context: Context): Int =
        BiometricManager.from(context).canAuthenticate(autenticadores)

    /**
     * Pide usuario presente para el `cipher`. En éxito entrega el `Cipher`
     * ya autenticado; en error o cancelación entrega el código y mensaje
     * (la actividad decide cómo contarlo).
     */
    fun pedir(
        actividad: FragmentActivity,
        cipher: Cipher,
        titulo: String,
        subtitulo: String,
        textoCancelar: String,
        alAutenticar: (Cipher) -> Unit,
        alAbortar: (codigo: Int, msg: CharSequence) -> Unit,
    ) {
        // The callbacks run on the main thread.
        val executor = ContextCompat.getMainExecutor(actividad)
        val prompt = BiometricPrompt(
            actividad,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // A success without a cipher goes through alAbortar with ERROR_VENDOR, so the
                    // caller has a single failure path.
                    val c = result.cryptoObject?.cipher
                    if (c == null) {
                        alAbortar(BiometricPrompt.ERROR_VENDOR, "sin CryptoObject")
                    } else {
                        alAutenticar(c)
                    }
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    alAbortar(errorCode, errString)
                }
            },
        )
        // A negative button is set only before R. When DEVICE_CREDENTIAL is allowed, the prompt
        // supplies its own fallback and the library rejects a negative button text.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(titulo)
            .setSubtitle(subtitulo)
            .setConfirmationRequired(true)
            .setAllowedAuthenticators(autenticadores)
            .apply { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) setNegativeButtonText(textoCancelar) }
            .build()
        // Only the cipher wrapped here becomes usable after authentication.
        prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
    }
}
