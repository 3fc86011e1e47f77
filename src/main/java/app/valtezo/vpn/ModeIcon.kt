/*
 * Draws one of two line icons with neon paint. When youtube is true it draws a rounded frame with
 * a filled play triangle, and otherwise a globe made of a circle, a meridian oval, an equator and
 * two latitude arcs. All coordinates sit in a 28-unit square that is scaled to the view's smaller
 * side.
 */
package app.valtezo.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

internal class ModeIcon(context: Context, private val youtube: Boolean) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ValtezoUi.neon
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

    override fun onDraw(c: Canvas) {
        // For example, a view 56 pixels on its smaller side gives s = 2, so the 28-unit drawing
        // fills it.
        val s = minOf(width, height) / 28f
        c.save(); c.scale(s, s)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.5f
        if (youtube) {
            c.drawRoundRect(1.5f, 5f, 26.5f, 23f, 6f, 6f, paint)
            val path = Path().apply { moveTo(11f, 10f); lineTo(19f, 14f); lineTo(11f, 18f); close() }
            paint.style = Paint.Style.FILL; c.drawPath(path, paint)
        } else {
            c.drawCircle(14f, 14f, 11.5f, paint)
            c.drawOval(8.5f, 2.5f, 19.5f, 25.5f, paint)
            c.drawLine(2.5f, 14f, 25.5f, 14f, paint)
            c.drawArc(3f, 3f, 25f, 17f, 20f, 140f, false, paint)
            c.drawArc(3f, 11f, 25f, 25f, 200f, 140f, false, paint)
        }
        c.restore()
    }
}
