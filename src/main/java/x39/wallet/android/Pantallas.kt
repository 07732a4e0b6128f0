package x39.wallet.android

import android.view.Window

/**
 * Marca la ventana como segura (FLAG_SECURE): impide capturas de pantalla.
 */
fun Window.protegerContraCapturas() {
    // FLAG_SECURE also keeps this window's content out of screen recordings.
    addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
}
