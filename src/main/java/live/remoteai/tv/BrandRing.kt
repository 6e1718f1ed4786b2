/*
 * Draws one stroked circle, fitted to the view's shorter side, in the current BrandTone; setTone
 * redraws only when the colour really changes.
 */
package live.remoteai.tv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.min

/** The brand mark: one ring in the current tone. */
class BrandRing(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = BrandTone.GREEN.color
    }

    fun setTone(tone: BrandTone) {
        if (paint.color != tone.color) { paint.color = tone.color; invalidate() }
    }

    override fun onDraw(canvas: Canvas) {
        val size = min(width, height).toFloat()
        paint.strokeWidth = size / 14
        // For a 140 by 100 view, the stroke is 100/14 ≈ 7.1 and the radius is (100 − 7.1)/2 ≈
        // 46.4, so the stroke's outer edge just meets the shorter side.
        canvas.drawCircle(width / 2f, height / 2f, (size - paint.strokeWidth) / 2, paint)
    }
}
