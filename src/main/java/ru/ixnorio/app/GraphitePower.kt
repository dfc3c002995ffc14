/*
 * Paints a round power button centered in its bounds, with every size a fraction of the shorter
 * side. It draws these layers in order, each over the last: shadow, body, rim, inner ring and
 * power symbol. One paint is reused, so shader, style, stroke width and cap are set or cleared
 * before each layer. The connected and dark flags are fixed in the constructor, so a state change
 * needs a new drawable.
 */
package ru.ixnorio.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Draws the power button: a matte graphite disc whose rim and inner ring
 * change with the connection state and the dark theme.
 */
class GraphitePower(private val connected: Boolean, private val dark: Boolean = false) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun setAlpha(a: Int) { p.alpha = a }
    override fun setColorFilter(f: ColorFilter?) { p.colorFilter = f }
    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
    override fun draw(c: Canvas) {
        val cx = bounds.exactCenterX(); val cy = bounds.exactCenterY()
        val size = minOf(bounds.width(), bounds.height()).toFloat()
        // For example, a 100 px shorter side gives r = 44 and a shadow of radius 50, 3.5 px lower.
        // It also gives a rim stroke of 1.2 and an inner ring of radius 42.6.
        val r = size * 0.44f
        // soft shadow below the button
        p.style = Paint.Style.FILL
        // The shadow fades from a translucent dark tone to fully transparent (0) at its edge, so
        // the shadow circle has no hard border.
        p.shader = RadialGradient(cx, cy + size * 0.035f, size * 0.5f,
            intArrayOf(Color.argb(50, 24, 26, 28), 0), null, Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy + size * 0.035f, size * 0.5f, p)
        // matte body
        p.shader = LinearGradient(cx - r, cy - r, cx + r, cy + r,
            if (dark) intArrayOf(0xFF0C0D10.toInt(), 0xFF0C0D10.toInt()) else intArrayOf(0xFF4D5155.toInt(), 0xFF2A2D30.toInt(), 0xFF191B1D.toInt()),
            null, Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, r, p)
        // light bevel rim
        p.shader = LinearGradient(cx - r, cy - r, cx + r, cy + r,
            if (dark && !connected) intArrayOf(0xFF34373E.toInt(), 0xFF34373E.toInt()) else intArrayOf(0xFFFFFFFF.toInt(), 0xFFA3A6A8.toInt(), 0xFFE3E4E5.toInt()),
            null, Shader.TileMode.CLAMP)
        p.style = Paint.Style.STROKE; p.strokeWidth = size * 0.012f
        c.drawCircle(cx, cy, r, p)
        // The shader is cleared here; if it stayed set, the solid colors below would not show.
        p.shader = null
        // inner ring glow and the power symbol
        val symbol = if (connected) 0xFFEBEDEE.toInt() else if (dark) 0xFF34373E.toInt() else 0xFFC4C7CA.toInt()
        p.color = symbol
        p.strokeWidth = size * 0.004f
        c.drawCircle(cx, cy, r - size * 0.014f, p)
        // The symbol is always near-white. Only the ring and the rim change with state.
        p.color = 0xFFF8F8F6.toInt()
        p.strokeWidth = size * 0.027f; p.strokeCap = Paint.Cap.ROUND
        val gap = size * 0.12f
        val arcRadius = size * 0.095f
        // The arc starts at −48° and sweeps 276°. This leaves an 84° gap centered on the top
        // (−90°) for the stem. The arc's center is gap above cy.
        c.drawArc(cx - arcRadius, cy - gap - arcRadius, cx + arcRadius, cy - gap + arcRadius, -48f, 276f, false, p)
        // The stem runs from 1.3 arc radii above the arc center down to just above that center,
        // passing through the top gap.
        c.drawLine(cx, cy - gap - arcRadius * 1.3f, cx, cy - gap - arcRadius * 0.03f, p)
        // Puts the cap back to the paint default, so every draw starts from the same paint state.
        p.strokeCap = Paint.Cap.BUTT
    }
}
