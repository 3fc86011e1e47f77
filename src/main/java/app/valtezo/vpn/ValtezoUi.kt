/*
 * Holds the shared dark palette and factory helpers that build rounded backgrounds, text views and
 * buttons in code, with all sizes given in dp.
 */
package app.valtezo.vpn

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.widget.Button
import android.widget.TextView

object ValtezoUi {
    val ink = Color.rgb(7, 11, 9)
    val surface = Color.rgb(16, 24, 19)
    val raised = Color.rgb(22, 32, 25)
    val border = Color.rgb(40, 55, 44)
    val neon = Color.rgb(145, 255, 85)
    val white = Color.rgb(243, 249, 242)
    val muted = Color.rgb(155, 174, 159)
    val warning = Color.rgb(255, 199, 151)

    /**
     * Multiplies by screen density and truncates: 22 dp at density 2.75 is 60.5, which gives 60
     * px.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    /**
     * stroke is a border color, not a width; when it is given, a 1 dp outline of that color is
     * drawn.
     */
    fun shape(context: Context, color: Int, radius: Int = 22, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(context, radius).toFloat()
            stroke?.let { setStroke(dp(context, 1), it) }
        }

    fun text(
        context: Context, value: String, size: Float = 14f, color: Int = white, bold: Boolean = false,
    ): TextView = TextView(context).apply {
        text = value
        // TextView.textSize is in sp, so the text scales with the user's font size setting.
        textSize = size
        setTextColor(color)
        includeFontPadding = false
        setLineSpacing(dp(context, 3).toFloat(), 1f)
        typeface = Typeface.create(if (bold) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
    }

    fun button(context: Context, value: String, primary: Boolean = false): Button = Button(context).apply {
        text = value
        textSize = 14f
        isAllCaps = false
        includeFontPadding = false
        setTextColor(if (primary) ink else white)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // Clearing the tint stops a theme tint from recoloring the custom background.
        backgroundTintList = null
        // Primary buttons get a neon fill with dark text and no border. Other buttons get the
        // raised fill, a border outline and white text, and every button has a faint white ripple.
        background = RippleDrawable(
            ColorStateList.valueOf(Color.argb(35, 255, 255, 255)),
            shape(context, if (primary) neon else raised, 16, if (primary) null else border), null,
        )
        // Both are set because TextView's minHeight and View's minimumHeight are separate limits.
        minHeight = dp(context, 52)
        minimumHeight = dp(context, 52)
        elevation = 0f
        setPadding(dp(context, 16), dp(context, 13), dp(context, 16), dp(context, 13))
    }
}
