/*
 * Draws a light or dark background with a faint wave band, and both are faded by the drawable's
 * alpha. draw fills the bounds with a diagonal gradient, then reuses the same paint for the band.
 * It clears the shader between the two passes.
 */
package ru.ixnorio.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable

class MonochromeBackdrop(
    private val dark: Boolean = false,
) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Alpha given through setAlpha, 0–255. It is applied directly to the gradient pass and scaled
     * down for the band.
     */
    private var surfaceAlpha = 255

    override fun draw(c: Canvas) {
        p.alpha = surfaceAlpha
        p.shader = LinearGradient(
            0f,
            bounds.top.toFloat(),
            bounds.right.toFloat(),
            bounds.bottom.toFloat(),
            if (dark) 0xFF16181D.toInt() else 0xFFF8F7F4.toInt(),
            if (dark) 0xFF16181D.toInt() else 0xFFF3F3F0.toInt(),
            Shader.TileMode.CLAMP,
        )
        c.drawRect(bounds, p)
        // The band must use the plain color set below; a leftover shader would paint over that
        // color.
        p.shader = null

        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()
        // Band alpha scales with the surface alpha: at 255 the dark band gets 40 and the light
        // band 30; at 128 the dark band gets 128*40/255 = 20.
        val alpha = if (dark) surfaceAlpha * 40 / 255 else surfaceAlpha * 30 / 255
        val color = if (dark) 0x2A2D34 else 0xAFB1B3
        // Puts the computed alpha into the top byte of the RGB value, replacing the alpha assigned
        // before the gradient pass.
        p.color = (color and 0x00FFFFFF) or (alpha shl 24)

        // Faint wave band across the middle of the surface.
        val path = Path().apply {
            moveTo(0f, h * 0.60f)
            cubicTo(w * 0.28f, h * 0.42f, w * 0.55f, h * 0.56f, w, h * 0.40f)
            lineTo(w, h * 0.67f)
            cubicTo(w * 0.55f, h * 0.78f, w * 0.3f, h * 0.55f, 0f, h * 0.76f)
            close()
        }
        c.drawPath(path, p)
    }

    override fun setAlpha(alpha: Int) {
        surfaceAlpha = alpha
        // Requests a redraw so the new alpha shows.
        invalidateSelf()
    }

    override fun getAlpha(): Int = surfaceAlpha

    override fun setColorFilter(cf: ColorFilter?) {
        p.colorFilter = cf
    }

    /**
     * Opaque only at full alpha; any lower alpha lets content behind show through.
     */
    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int =
        if (surfaceAlpha == 255) PixelFormat.OPAQUE else PixelFormat.TRANSLUCENT
}
