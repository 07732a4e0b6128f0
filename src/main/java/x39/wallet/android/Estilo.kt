/*
 * Builds the wallet screens' views in code from one dark palette. Layouts, cards, text, buttons
 * and input fields each come from one function; titulo and seccion are texto with other sizes,
 * colors and weights. Every padding, margin, radius and stroke goes through dp, so it scales with
 * screen density, while text sizes are set in sp.
 */
package x39.wallet.android

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale

/** El aspecto de las pantallas de la billetera: oscuro, legible, hecho en código. */
object Estilo {
    /**
     * ARGB literals with the top byte set exceed Int's range, so .toInt() is needed; it yields
     * negative Ints, which is what Android's color setters expect.
     */
    private const val fondo = 0xFF090A0D.toInt()
    private const val superficie = 0xFF16181D.toInt()
    const val claro = 0xFFECEFF4.toInt()
    const val gris = 0xFFA7ADB7.toInt()
    const val tenue = 0xFF737A86.toInt()
    const val aviso = 0xFFFFB703.toInt()
    const val ok = 0xFF3DDC84.toInt()
    const val peligro = 0xFFFF1E1E.toInt()

    /**
     * Rounds to the nearest pixel: at density 2.625, dp(16) = (42.0 + 0.5).toInt() = 42 and dp(1)
     * = (2.625 + 0.5).toInt() = 3.
     */
    fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density + 0.5f).toInt()

    fun columna(c: Context) = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        val p = dp(c, 16)
        setPadding(p, p, p, p)
    }

    fun fila(c: Context) = LinearLayout(c).apply { orientation = LinearLayout.HORIZONTAL }

    fun tarjeta(c: Context) = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        val p = dp(c, 12)
        setPadding(p, p, p, p)
        // cornerRadius is in pixels as a Float, hence dp then toFloat.
        background = GradientDrawable().apply { setColor(superficie); cornerRadius = dp(c, 10).toFloat() }
        // Cards fill the parent's width and get 6dp above and below, so consecutive cards sit 12dp
        // apart.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(0, dp(c, 6), 0, dp(c, 6)) }
    }

    /** La columna de la pantalla, desplazable y sobre el fondo oscuro. */
    fun envolver(c: Context, v: View): View = ScrollView(c).apply {
        setBackgroundColor(fondo)
        // Stretches a short column to the viewport's height, so the dark background covers the
        // whole screen.
        isFillViewport = true
        addView(v)
    }

    /**
     * Passing the current typeface keeps the family and changes only the weight to bold.
     */
    fun titulo(c: Context, t: String): View = texto(c, t, 22f).apply { setTypeface(typeface, Typeface.BOLD) }

    /**
     * Section headers use the warning color and more space above (18dp) than below (6dp), which
     * sets them off from the previous block.
     */
    fun seccion(c: Context, t: String): View = texto(c, t, 15f, aviso).apply {
        setTypeface(typeface, Typeface.BOLD)
        setPadding(0, dp(c, 18), 0, dp(c, 6))
    }

    fun texto(c: Context, t: CharSequence, sp: Float = 14f, color: Int = claro) = TextView(c).apply {
        text = t
        textSize = sp
        setTextColor(color)
        setPadding(0, dp(c, 2), 0, dp(c, 2))
    }

    /** Botón ancho: el primario en rojo, el secundario sobre la superficie de las tarjetas. */
    fun boton(c: Context, t: String, primario: Boolean = true, accion: () -> Unit): TextView = Button(c).apply {
        text = t
        isAllCaps = false
        textSize = 15f
        // The primary button has white text on the danger color; the secondary button uses claro
        // on the card surface.
        setTextColor(if (primario) 0xFFFFFFFF.toInt() else claro)
        background = GradientDrawable().apply {
            setColor(if (primario) peligro else superficie)
            cornerRadius = dp(c, 8).toFloat()
            // Only the secondary button gets a 1dp border in tenue; the primary one has none.
            if (!primario) setStroke(dp(c, 1), tenue)
        }
        setOnClickListener { accion() }
        // Buttons fill the width with 5dp above and below.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(0, dp(c, 5), 0, dp(c, 5)) }
    }

    fun campo(c: Context, pista: String, numerico: Boolean = false) = EditText(c).apply {
        hint = pista
        setTextColor(claro)
        setHintTextColor(tenue)
        // The numeric keyboard allows a decimal point but no sign, since TYPE_NUMBER_FLAG_SIGNED
        // is not set.
        inputType = if (numerico) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    }

    /** Satoshis con los miles separados por puntos: "1.234.567 sat". */
    fun sat(v: ULong): String = "%,d".format(Locale.ROOT, v.toLong()).replace(',', '.') + " sat"

    /** Un decimal con punto y sin ceros de sobra (se vuelve a leer con toDouble). */
    fun dec(v: Double): String = "%.2f".format(Locale.ROOT, v).trimEnd('0').trimEnd('.')
}
