package x39.wallet.android

import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The user's part at the phone's biometric prompt (a device: Robolectric's shadows stand in for it).
 * [preparar] before the screen asks; then [tocar] or [cancelar] once the app has shown the prompt.
 */
object Huella {
    /** The phone has a strong biometric enrolled and a screen lock: canAuthenticate answers BIOMETRIC_SUCCESS. */
    fun preparar() {
        val app = RuntimeEnvironment.getApplication()
        val gestor = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        gestor.setCanAuthenticate(true)
        gestor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    /**
     * The user authenticates: the system answers the shown prompt as its service does, so the app's
     * callback gets a result carrying the CryptoObject it gave (Robolectric's own success drops it).
     */
    fun tocar() = enElPrompt {
        val receptor = ReflectionHelpers.getField<Any>(ShadowBiometricPrompt.getCurrentPrompt(), "mBiometricServiceReceiver")
        ShadowBiometricPrompt.reset()
        ReflectionHelpers.callInstanceMethod<Unit>(receptor, "onAuthenticationSucceeded",
            ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
    }

    /** The prompt ends in an error, by default the user's cancel. */
    fun cancelar(codigo: Int = BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, msg: String = "cancelado") =
        enElPrompt { ShadowBiometricPrompt.authenticateCurrentSessionWithError(codigo, msg) }

    private fun enElPrompt(accion: () -> Unit) {
        val bucle = shadowOf(Looper.getMainLooper())
        bucle.idle()
        checkNotNull(ShadowBiometricPrompt.getCurrentPrompt()) { "no hay un BiometricPrompt a la vista" }
        accion()
        bucle.idle()
    }
}
