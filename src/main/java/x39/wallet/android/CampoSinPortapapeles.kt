package x39.wallet.android

import android.content.Context
import android.os.Build
import android.text.InputType
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatEditText
import org.x39.bolsillo.ApiCompat

/**
 * Campo para la frase de recuperación: sin portapapeles (ni copiar, ni cortar, ni pegar), sin
 * autorrelleno y sin aprendizaje del teclado. [tomarChars] saca lo escrito y vacía el campo.
 */
class CampoSinPortapapeles(c: Context) : AppCompatEditText(c) {

    private val sinAcciones = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu) = false
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
        override fun onDestroyActionMode(mode: ActionMode) {}
    }

    init {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiCompat.setImportantForAutofill(this, View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS)
        }
        customSelectionActionModeCallback = sinAcciones
        ApiCompat.setCustomInsertionActionModeCallback(this, sinAcciones)
        isLongClickable = false
    }

    override fun onTextContextMenuItem(id: Int): Boolean = when (id) {
        android.R.id.cut, android.R.id.copy, android.R.id.paste, android.R.id.pasteAsPlainText,
        android.R.id.shareText, android.R.id.autofill -> false
        else -> super.onTextContextMenuItem(id)
    }

    /** Lo escrito, como chars que el llamador borra, y el campo queda vacío. */
    fun tomarChars(): CharArray {
        val e = text ?: return CharArray(0)
        val r = CharArray(e.length)
        e.getChars(0, e.length, r, 0)
        e.clear()
        return r
    }
}
