/*
 * Draws a generic user icon: a dark disc with a light head circle and a rounded body bar, all
 * proportional to the bounds width.
 */
package ru.ixnorio.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable

internal class ProfileAvatar : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var drawAlpha = 255

    override fun setAlpha(alpha: Int) { drawAlpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun draw(canvas: Canvas) {
        val cx = bounds.exactCenterX()
        val cy = bounds.exactCenterY()
        // The radius follows width only, so 100 px wide gives a radius of 48.
        val radius = bounds.width() * 0.48f
        paint.alpha = drawAlpha
        paint.shader = LinearGradient(
            cx - radius, cy - radius, cx + radius, cy + radius,
            Color.rgb(48, 51, 55), Color.rgb(48, 51, 55), Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, radius, paint)
        // Clearing the shader lets the light color apply to the head and body.
        paint.shader = null
        paint.color = Color.argb(drawAlpha, 246, 245, 242)
        canvas.drawCircle(cx, cy - radius * 0.28f, radius * 0.23f, paint)
        // With radius 48, the head has a radius of about 11 and sits 13.4 above center. The body
        // is 43.2 wide and spans from 4.8 to 24 below center.
        val bodyWidth = radius * 0.45f
        canvas.drawRoundRect(
            cx - bodyWidth, cy + radius * 0.10f, cx + bodyWidth, cy + radius * 0.50f,
            radius * 0.15f, radius * 0.15f, paint,
        )
    }
}
