/*
 * Draws one stroked, round-capped arc whose sweep follows a clamped fraction. Each setter stores
 * its value and invalidates the view, so onDraw repaints.
 */
package live.remoteai.tv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.min

/** An arc for the share of this month's tool calls used, from the top, clockwise. */
class UsageRing(context: Context) : View(context) {
    private var fraction = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }

    /**
     * Clamping keeps the sweep within one turn: 1.5 draws 360 degrees, and -0.2 draws nothing.
     */
    fun setFraction(value: Float) { fraction = value.coerceIn(0f, 1f); invalidate() }

    fun setColor(color: Int) { paint.color = color; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val size = min(width, height).toFloat()
        paint.strokeWidth = size / 8
        // Insetting by half the stroke keeps it inside the square. A 160 px view gets a 20 px
        // stroke and an oval from 10 to 150.
        val inset = paint.strokeWidth / 2
        canvas.drawArc(RectF(inset, inset, size - inset, size - inset), -90f, 360f * fraction, false, paint)
    }
}
