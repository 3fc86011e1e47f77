/*
 * Builds a selectable card with an icon, a title and a subtitle that presents itself to
 * accessibility services as a checkable radio button. Setting chosen repaints the card's ripple
 * background, the small indicator square and the title colour. The accessibility node reports the
 * same value as its checked state. The card is made clickable and focusable, but it sets no click
 * handling of its own, so whoever holds it must set chosen.
 */
package app.valtezo.vpn

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

/** Carte d'état à sémantique radio. */
class ModeChoice(
    context: Context,
    title: String,
    subtitle: String,
    private val youtube: Boolean,
) : LinearLayout(context) {
    private val indicator = TextView(context)
    private val label =
        ValtezoUi.text(context, title, 14f, ValtezoUi.white, true)

    /**
     * The value is also copied into isSelected, so view state checks agree with it.
     */
    var chosen: Boolean = false
        set(value) {
            field = value
            isSelected = value
            // The ripple tint is a faint green at alpha 20 of 255. The content shape gets a dark
            // green fill and a neon border when chosen, and the surface fill with the normal
            // border otherwise.
            background = RippleDrawable(
                ColorStateList.valueOf(Color.argb(20, 145, 255, 85)),
                ValtezoUi.shape(context, if (value) Color.rgb(26, 43, 24) else ValtezoUi.surface, 20, if (value) ValtezoUi.neon else ValtezoUi.border),
                null,
            )
            indicator.background = ValtezoUi.shape(context, if (value) ValtezoUi.neon else ValtezoUi.ink, 8, if (value) ValtezoUi.neon else ValtezoUi.muted)
            label.setTextColor(if (value) ValtezoUi.neon else ValtezoUi.white)
        }

    init {
        orientation = VERTICAL
        isClickable = true
        isFocusable = true
        minimumHeight = ValtezoUi.dp(context, 136)
        setPadding(ValtezoUi.dp(context, 16), ValtezoUi.dp(context, 16), ValtezoUi.dp(context, 16), ValtezoUi.dp(context, 16))
        addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(ModeIcon(context, youtube), LayoutParams(ValtezoUi.dp(context, 28), ValtezoUi.dp(context, 28)))
                // This zero-width spacer takes weight 1 and pushes the indicator to the right end
                // of the row.
                addView(View(context), LayoutParams(0, 1, 1f))
                indicator.background = ValtezoUi.shape(context, ValtezoUi.ink, 8, ValtezoUi.border)
                addView(indicator, LayoutParams(ValtezoUi.dp(context, 14), ValtezoUi.dp(context, 14)))
            },
        )
        addView(label, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ValtezoUi.dp(context, 14) })
        addView(ValtezoUi.text(context, subtitle, 11f, ValtezoUi.muted), LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ValtezoUi.dp(context, 5) })
        contentDescription = "$title. $subtitle"
        // An initializer does not run the setter, so this assignment applies the unchosen
        // background and colours before the first draw.
        chosen = false
    }

    override fun getAccessibilityClassName(): CharSequence = RadioButton::class.java.name

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.isCheckable = true
        // This is read each time the node is built, so a refreshed node shows the current
        // selection.
        info.isChecked = chosen
    }
}
