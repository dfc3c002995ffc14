/*
 * Draws a globe centered in its bounds and sized from the shorter side. Every outline, meridian,
 * equator and latitude curve is stroked with one shared paint.
 */
package ru.ixnorio.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** Stylized globe glyph drawn with a thin stroke in a single tint color. */
class GlobeGlyph(private val tint: Int = Color.rgb(95, 99, 104)) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun setAlpha(a: Int) { p.alpha = a }
    override fun setColorFilter(f: ColorFilter?) { p.colorFilter = f }
    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
    override fun draw(c: Canvas) {
        val cx = bounds.exactCenterX(); val cy = bounds.exactCenterY()
        // For example, 100×60 bounds give r = 24 and a stroke width of about 3.1.
        val r = minOf(bounds.width(), bounds.height()) * 0.40f
        p.color = tint; p.style = Paint.Style.STROKE
        p.strokeWidth = r * 0.13f
        c.drawCircle(cx, cy, r, p)
        // meridian: a vertical ellipse
        c.drawOval(RectF(cx - r * 0.45f, cy - r, cx + r * 0.45f, cy + r), p)
        // equator: a horizontal line between the edges
        c.drawLine(cx - r, cy, cx + r, cy, p)
        // This arc sweeps 0° to 180°, the lower half of an oval from cy−0.6r to cy+0.2r, so it
        // dips to 0.2r below the equator. The next arc is the upper half of an oval from cy−0.2r
        // to cy+0.6r.
        c.drawArc(cx - r, cy - r * 0.6f, cx + r, cy + r * 0.2f, 0f, 180f, false, p)
        c.drawArc(cx - r, cy - r * 0.2f, cx + r, cy + r * 0.6f, 180f, 180f, false, p)
    }
}
