/*
 * Draws the logo by mapping a fixed 48 by 48 unit path onto the drawable bounds and filling it
 * with the tint.
 */
package ru.ixnorio.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** IxnoRio logo drawn from a 48x48 path and filled with [tint]. */
internal class IxnoRioMark(private val tint: Int = Color.rgb(48, 51, 55)) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun draw(canvas: Canvas) {
        // Restoring to this save count undoes the translate and scale before later drawing.
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Each axis is scaled separately, so 96 by 48 bounds give factors of 2 and 1 and stretch
        // the mark.
        canvas.scale(bounds.width() / 48f, bounds.height() / 48f)
        // All gradient stops equal tint, so the fill is flat.
        paint.shader = LinearGradient(0f, 0f, 40f, 48f, intArrayOf(tint, tint, tint), null, Shader.TileMode.CLAMP)
        val path = Path().apply {
            // One closed contour traces a stem from x 7 to 15 with a curved bowl. The bowl leaves
            // an inner opening between y 16 and 23.
            moveTo(7f, 40f); lineTo(7f, 8f); lineTo(21f, 8f)
            cubicTo(39f, 8f, 39f, 31f, 21f, 31f); lineTo(15f, 31f); lineTo(15f, 23f)
            lineTo(21f, 23f); cubicTo(27f, 23f, 27f, 16f, 21f, 16f); lineTo(15f, 16f)
            lineTo(15f, 40f); close()
            moveTo(26f, 31f); lineTo(34f, 31f); lineTo(34f, 40f); lineTo(44f, 40f)
            lineTo(44f, 47f); lineTo(26f, 47f); close()
        }
        canvas.drawPath(path, paint)
        canvas.restoreToCount(save)
    }
}
