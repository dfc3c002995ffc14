/*
 * Draws a round power-button badge sized from the smaller side of its bounds, so it stays circular
 * in any rectangle. The layers go glow band, offset shadow disc, eight soft mint strokes, gradient
 * face, bright rim with dark and light inner rings, and power symbol. When enabled, the glow is
 * more opaque and the mint is brighter. One Paint is reused, so each layer resets style, shader
 * and colour first.
 */
package ru.ixnorio.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.min

internal class VpnHalo(private val enabled: Boolean) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    // Alpha given through setAlpha; each layer below scales its own alpha by it.
    private var drawAlpha = 255

    override fun draw(canvas: Canvas) {
        val x = bounds.exactCenterX(); val y = bounds.exactCenterY()
        val side = min(bounds.width(), bounds.height()).toFloat()
        // With side 200, the face radius r is 87, leaving room for the glow, which reaches 100.
        val r = side * .435f
        p.style = Paint.Style.FILL
        p.alpha = drawAlpha
        // The colour stops at 0.78, 0.87 and 1 of the radius tint only a band from 78 to 100 when
        // side is 200, peaking at 87, which equals r.
        p.shader = RadialGradient(
            x, y, side * .5f,
            intArrayOf(Color.TRANSPARENT, Color.argb(if (enabled) 95 else 60, 43, 220, 178), Color.TRANSPARENT),
            floatArrayOf(.78f, .87f, 1f), Shader.TileMode.CLAMP
        )
        canvas.drawCircle(x, y, side * .5f, p)

        p.style = Paint.Style.FILL
        p.shader = null
        p.color = Color.argb(drawAlpha, 5, 12, 14)
        // The dark disc sits 2.2% of side lower and 1.4% of side wider than the face, so it shows
        // as a shadow below it.
        canvas.drawCircle(x, y + side * .022f, r + side * .014f, p)

        val mint = if (enabled) Color.rgb(92, 245, 211) else Color.rgb(92, 225, 195)
        p.style = Paint.Style.STROKE
        // Strokes go from wide and faint to narrow and stronger. When enabled, i=8 gives width
        // 0.056·side with alpha 6, and i=1 gives width 0.014·side with alpha 27 (19 when
        // disabled).
        for (i in 8 downTo 1) {
            p.strokeWidth = side * (.008f + i * .006f)
            p.color = Color.argb((3 + (9 - i) * if (enabled) 3 else 2) * drawAlpha / 255, Color.red(mint), Color.green(mint), Color.blue(mint))
            canvas.drawCircle(x, y, r, p)
        }

        p.style = Paint.Style.FILL
        // The loop leaves a low alpha, which would otherwise fade the shaded face.
        p.alpha = drawAlpha
        p.shader = LinearGradient(
            x - r, y - r, x + r, y + r,
            intArrayOf(Color.rgb(51, 75, 80), Color.rgb(25, 43, 48), Color.rgb(13, 25, 29)),
            null, Shader.TileMode.CLAMP
        )
        canvas.drawCircle(x, y, r - side * .017f, p)

        p.style = Paint.Style.STROKE
        p.strokeWidth = side * .009f
        p.shader = LinearGradient(
            x - r, y - r, x + r, y + r,
            intArrayOf(Color.rgb(180, 255, 236), mint, Color.rgb(37, 133, 113), mint),
            null, Shader.TileMode.CLAMP
        )
        canvas.drawCircle(x, y, r, p)
        p.shader = null
        p.color = Color.argb(drawAlpha, 5, 15, 19)
        p.strokeWidth = side * .018f
        // This dark ring and the thin light ring after it sit inside the rim and give it a
        // bevelled edge.
        canvas.drawCircle(x, y, r - side * .034f, p)
        p.shader = LinearGradient(
            x - r, y - r, x + r, y + r,
            Color.rgb(131, 164, 170), Color.rgb(12, 27, 33), Shader.TileMode.CLAMP
        )
        p.strokeWidth = side * .004f
        canvas.drawCircle(x, y, r - side * .048f, p)

        p.shader = null
        p.color = mint
        p.alpha = drawAlpha
        p.strokeWidth = side * .018f
        p.strokeCap = Paint.Cap.ROUND
        val cy = y - side * .12f
        val cr = side * .075f
        // The arc starts at -48° and sweeps 276°, leaving an 84° gap centred on the top. The stem
        // on the next line fills that gap, running from 1.2·cr to 0.15·cr above the arc centre.
        canvas.drawArc(x - cr, cy - cr, x + cr, cy + cr, -48f, 276f, false, p)
        canvas.drawLine(x, cy - cr * 1.2f, x, cy - cr * .15f, p)
        // The cap is reset so the next draw starts with butt caps.
        p.strokeCap = Paint.Cap.BUTT
    }

    override fun setAlpha(alpha: Int) { drawAlpha = alpha }
    override fun setColorFilter(filter: ColorFilter?) { p.colorFilter = filter }
    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
