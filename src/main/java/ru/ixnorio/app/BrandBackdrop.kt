/*
 * Paints the brand background as a drawable: a solid dark fill under a radial gradient sized to
 * the current bounds. Alpha and the colour filter act through one shared paint.
 */
package ru.ixnorio.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Фирменный фон: radial-gradient от rgb(24,48,55) в центре к rgb(8,17,22)
 * по краям, радиус 0.65 высоты.
 */
class BrandBackdrop : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    // Alpha given through setAlpha; the fill colour carries it, and the gradient pass keeps it.
    private var drawAlpha = 255

    override fun setAlpha(alpha: Int) {
        drawAlpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        p.colorFilter = colorFilter
    }

    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun draw(canvas: Canvas) {
        val b = bounds
        // Сплошная заливка, поверх неё радиальный градиент.
        p.shader = null
        // The shader is cleared first; otherwise this fill would reuse the gradient left from the
        // previous draw.
        p.color = Color.argb(drawAlpha, 8, 17, 22)
        canvas.drawRect(b, p)
        // The centre sits 35% of the height below the top, so bounds 1000 px tall give y=350 and
        // radius 650. CLAMP repeats the edge colour beyond the radius.
        p.shader = RadialGradient(
            b.exactCenterX(),
            b.top + b.height() * 0.35f,
            b.height() * 0.65f,
            intArrayOf(Color.rgb(24, 48, 55), Color.rgb(8, 17, 22)),
            null,
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(b, p)
    }
}
