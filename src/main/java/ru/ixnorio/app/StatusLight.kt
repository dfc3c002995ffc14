/*
 * Draws a round status light of a fixed intrinsic size: a halo fading to transparent, with a solid
 * core on top. connected picks one of three colours for true, false and null, and dark changes
 * only the connected colour.
 */
package ru.ixnorio.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable

class StatusLight(
    private val connected: Boolean?,
    private val size: Int,
    private val dark: Boolean = false,
) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private var drawAlpha = 255
    override fun getIntrinsicWidth() = size
    override fun getIntrinsicHeight() = size
    override fun setAlpha(a: Int) { drawAlpha = a }
    override fun setColorFilter(f: ColorFilter?) { p.colorFilter = f }
    @Suppress("DEPRECATION")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
    override fun draw(c: Canvas) {
        val color = when (connected) {
            true -> if (dark) 0xFF3FBF72.toInt() else 0xFF5CF1C9.toInt()
            false -> 0xFFEEBE78.toInt()
            null -> 0xFF768A8B.toInt()
        }
        // The core radius is 28% of the width. A 100-pixel bound gives a core radius of 28 and a
        // halo radius of 47.6.
        val x = bounds.exactCenterX(); val y = bounds.exactCenterY(); val core = bounds.width() * 0.28f
        p.alpha = drawAlpha; p.shader = RadialGradient(x, y, core * 1.7f, intArrayOf(color, 0), null, Shader.TileMode.CLAMP)
        // The shader is cleared before the core is drawn, so the core is filled with the plain
        // colour.
        c.drawCircle(x, y, core * 1.7f, p); p.shader = null; p.color = color; p.alpha = drawAlpha; c.drawCircle(x, y, core, p)
    }
}
