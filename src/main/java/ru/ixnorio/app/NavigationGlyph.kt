/*
 * Draws one of three stroked icons chosen by kind: "home", "account", or a fallback glyph for any
 * other value. Shapes are drawn in 48-unit coordinates and mapped onto the bounds by translate and
 * scale inside a save/restore pair, so the canvas is left unchanged afterward. size only sets the
 * intrinsic width and height.
 */
package ru.ixnorio.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class NavigationGlyph(
    private val kind: String,
    private val tint: Int,
    private val size: Int,
) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        val save = canvas.save()
        // Glyphs are drawn on a 48x48 grid scaled to the bounds.
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Each axis scales on its own, so bounds that are not square stretch the glyph. For
        // example, 96x48 bounds scale x by 2 and y by 1. The 2.6 stroke width below is in grid
        // units too, so it draws about 5.2 px at 96x96.
        canvas.scale(bounds.width() / 48f, bounds.height() / 48f)
        p.color = tint
        p.style = Paint.Style.STROKE
        p.strokeWidth = 2.6f
        p.strokeCap = Paint.Cap.ROUND
        p.strokeJoin = Paint.Join.ROUND
        when (kind) {
            "home" -> {
                val path = Path().apply {
                    // Roof, walls and door are separate subpaths of one path, drawn with a single
                    // stroke.
                    moveTo(8f, 23f); lineTo(24f, 9f); lineTo(40f, 23f)
                    moveTo(12f, 21f); lineTo(12f, 39f); lineTo(36f, 39f); lineTo(36f, 21f)
                    moveTo(20f, 39f); lineTo(20f, 28f); lineTo(28f, 28f); lineTo(28f, 39f)
                }
                canvas.drawPath(path, p)
            }
            "account" -> {
                canvas.drawCircle(24f, 16f, 7f, p)
                // Strokes the upper half of this oval (185° to 355°, angles run clockwise from
                // three o'clock), forming a curve under the circle.
                canvas.drawArc(10f, 27f, 38f, 48f, 185f, 170f, false, p)
            }
            else -> {
                // A 280° arc starting at -50° leaves a gap at the top from 230° to 310°, and the
                // vertical line below runs down through that gap.
                canvas.drawArc(10f, 12f, 38f, 40f, -50f, 280f, false, p)
                canvas.drawLine(24f, 8f, 24f, 25f, p)
            }
        }
        // Undoes the translate and scale so callers drawing after this glyph get the original
        // canvas.
        canvas.restoreToCount(save)
    }

    override fun getIntrinsicWidth(): Int = size
    override fun getIntrinsicHeight(): Int = size
    override fun setAlpha(alpha: Int) { p.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { p.colorFilter = cf }
    @Deprecated("Drawable opacity") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
