/*
 * Draws a circular VPN power button and animates a spinner while a connection is in progress. The
 * `connecting` flag starts or stops a looping animator that feeds `phase`, the start angle of the
 * spinner arc. The `connected` flag only changes colours. The animator follows the view's window
 * attachment: it is cancelled on detach and started again on attach. Press and focus state come
 * from the view's own drawable state and are read during drawing.
 */
package app.valtezo.vpn

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button

class PowerControl(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var phase = 0f
    /**
     * Non-null only while `connecting` is true and the view is attached; `phase` holds the arc's
     * start angle in degrees, from 0 up to 360.
     */
    private var animator: ValueAnimator? = null

    init {
        isClickable = true
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        contentDescription = "Подключить VPN"
    }

    var connecting = false
        set(value) {
            // Ignoring a repeated value keeps a running spinner from restarting at angle 0 each
            // time the same state is set again.
            if (field == value) return
            field = value
            animateProgress()
            invalidate()
        }

    var connected = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    override fun getAccessibilityClassName(): CharSequence = Button::class.java.name

    /**
     * Reports the click as handled even when no click listener is set.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * `onDraw` reads `isPressed` and `isFocused`, so any change in press or focus state needs a
     * redraw.
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()
        invalidate()
    }

    /**
     * `animateProgress` will not start while detached, so a `connecting` value set before
     * attachment starts its spinner here.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animateProgress()
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    private fun animateProgress() {
        // Cancelling first keeps at most one animator running; the early return below then leaves
        // the spinner stopped.
        animator?.cancel()
        animator = null
        if (!connecting || !isAttachedToWindow) return
        // Loops 0→360 in 1800 ms with a linear speed, so one full turn takes 1.8 s; each frame
        // stores the angle and requests a redraw.
        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 1800
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                phase = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Every size is a fraction of the shorter side, so the drawing stays circular; e.g. a
        // 400×300 view gives side 300 and a button 207 px across.
        val side = minOf(width, height).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        val button = side * 0.69f
        canvas.save()
        // Shrinks the whole drawing by 3% around the centre while pressed; `restore` at the end
        // undoes it.
        if (isPressed) {
            canvas.scale(0.97f, 0.97f, cx, cy)
        }
        paint.reset()
        paint.isAntiAlias = true
        // The green halo uses alpha 68 when connected and 26 otherwise, fading to transparent at
        // radius 0.49·side.
        paint.shader = RadialGradient(
            cx, cy, side * 0.49f,
            intArrayOf(Color.argb(if (connected) 68 else 26, 131, 255, 53), Color.TRANSPARENT),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, side * 0.49f, paint)
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = side * 0.004f
        paint.color = ValtezoUi.border
        canvas.drawCircle(cx, cy, side * 0.445f, paint)
        paint.color = Color.rgb(52, 77, 40)
        canvas.drawCircle(cx, cy, side * 0.389f, paint)

        // A quarter-circle arc (90°) starting at `phase` and drawn on the outer ring, so it
        // appears to orbit as `phase` advances.
        if (connecting) {
            paint.color = ValtezoUi.neon
            paint.strokeWidth = side * 0.012f
            paint.strokeCap = Paint.Cap.ROUND
            val extent = side * 0.445f
            canvas.drawArc(
                cx - extent, cy - extent, cx + extent, cy + extent,
                phase, 90f, false, paint
            )
        }

        paint.style = Paint.Style.FILL
        // Connected uses a bright diagonal gradient; disconnected uses a dark top-to-bottom
        // gradient.
        paint.shader = if (connected) {
            LinearGradient(
                cx - button / 2f, cy - button / 2f,
                cx + button / 2f, cy + button / 2f,
                Color.rgb(176, 255, 113), Color.rgb(104, 227, 49), Shader.TileMode.CLAMP
            )
        } else {
            LinearGradient(
                cx, cy - button / 2f,
                cx, cy + button / 2f,
                Color.rgb(35, 54, 28), Color.rgb(20, 33, 22), Shader.TileMode.CLAMP
            )
        }
        canvas.drawCircle(cx, cy, button / 2f, paint)
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.color = if (connected) Color.rgb(29, 58, 15) else ValtezoUi.neon
        paint.strokeWidth = side * 0.018f
        paint.strokeCap = Paint.Cap.ROUND
        val icon = side * 0.105f
        // Canvas angles run clockwise from 3 o'clock, so an arc from 310° sweeping 280° ends at
        // 230° and leaves an 80° gap centred on 270°, the top. The line below runs up through that
        // gap, past the arc's 0.105·side radius.
        canvas.drawArc(cx - icon, cy - icon, cx + icon, cy + icon, 310f, 280f, false, paint)
        canvas.drawLine(cx, cy - side * 0.14f, cx, cy - side * 0.016f, paint)
        // The focus ring at radius 0.48·side sits just inside the halo's edge.
        if (isFocused) {
            paint.color = ValtezoUi.white
            paint.strokeWidth = side * 0.006f
            canvas.drawCircle(cx, cy, side * 0.48f, paint)
        }
        canvas.restore()
    }
}
