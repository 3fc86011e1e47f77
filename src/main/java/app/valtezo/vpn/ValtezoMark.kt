/*
 * Draws three identical wavy strokes, stacked 8 units apart, in a 48-unit square that is scaled to
 * the view's shorter side and centered.
 */
package app.valtezo.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** Знак приложения: три волнистые линии неонового цвета. */
class ValtezoMark(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ValtezoUi.neon
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        // Example: a 96×144 view gives scale 2 and a vertical shift of 24 px, so the figure fills
        // the width.
        val scale = minOf(width, height) / 48f
        canvas.save()
        canvas.translate((width - 48 * scale) / 2f, (height - 48 * scale) / 2f)
        canvas.scale(scale, scale)
        // Given in the 48-unit space, so the canvas scale widens it as well: 5.6 px at scale 2.
        paint.strokeWidth = 2.8f
        listOf(0f, 8f, 16f).forEach { offset ->
            val path = Path().apply {
                moveTo(5f, 16f + offset)
                cubicTo(17f, -1f + offset, 23f, 28f + offset, 34f, 14f + offset)
                cubicTo(38f, 9f + offset, 41f, 10f + offset, 43f, 12f + offset)
            }
            canvas.drawPath(path, paint)
        }
        canvas.restore()
    }
}
