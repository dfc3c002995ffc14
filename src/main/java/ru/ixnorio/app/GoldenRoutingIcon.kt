/*
 * Draws a routing icon on a fixed 64×64 design grid. The grid is moved and scaled into the
 * drawable's bounds, so all coordinates here are grid units. A pale filled circle is painted
 * first. Then one gradient-stroked path draws the stem, both curved branches and both arrowheads.
 */
package ru.ixnorio.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Simplified routing symbol: one line splits into two arrows, left and right.
 */
class GoldenRoutingIcon : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT

    override fun draw(canvas: Canvas) {
        // Restoring to this count stops the translate and scale from affecting later drawing on
        // the same canvas.
        val checkpoint = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Each axis is scaled on its own, so bounds that are not square stretch the icon. For
        // example, 128×64 bounds give factors 2 and 1.
        canvas.scale(bounds.width() / 64f, bounds.height() / 64f)

        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(247, 226, 172)
        canvas.drawCircle(32f, 32f, 30f, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 4f
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        // The gradient runs from the lower left to the upper right of the grid and is clamped past
        // its ends.
        paint.shader = LinearGradient(
            12f, 56f, 50f, 8f,
            Color.rgb(137, 91, 18), Color.rgb(190, 145, 53),
            Shader.TileMode.CLAMP,
        )
        // Each moveTo starts a new subpath. The branches split at (32,39), and each arrowhead is a
        // chevron whose tip is a branch end at y = 12.
        val path = Path().apply {
            moveTo(32f, 53f)
            lineTo(32f, 39f)
            cubicTo(32f, 29f, 16f, 34f, 16f, 21f)
            lineTo(16f, 12f)
            moveTo(32f, 39f)
            cubicTo(32f, 29f, 48f, 34f, 48f, 21f)
            lineTo(48f, 12f)
            moveTo(9f, 19f)
            lineTo(16f, 12f)
            lineTo(23f, 19f)
            moveTo(41f, 19f)
            lineTo(48f, 12f)
            lineTo(55f, 19f)
        }
        canvas.drawPath(path, paint)
        // The shader is cleared so the next draw fills the circle in its flat color instead of the
        // gradient.
        paint.shader = null

        canvas.restoreToCount(checkpoint)
    }
}
