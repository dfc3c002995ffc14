/*
 * Draws a badge sized from the shorter bounds side: a radial golden glow, the emblem bitmap, a
 * gold ring around it and a rounded dark red bar below. One Paint is reused for every step, so
 * draw() switches its shader, style, stroke width and color in a fixed order. The emblem is
 * decoded once per process and shared through the companion cache.
 */
package ru.ixnorio.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.min

/** Emblem in a golden glow and ring above a dark red bar; glow and ring are stronger when [enabled]. */
internal class OssetiaPower(
    context: Context,
    private val enabled: Boolean,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    // Alpha given through setAlpha; every step below draws with it.
    private var drawAlpha = 255
    /**
     * The first instance decodes the resource and stores it in the companion. Later instances
     * reuse that bitmap and never read their own context.
     */
    private val emblem = cachedEmblem ?: BitmapFactory.decodeResource(
        context.resources,
        R.drawable.ossetia_emblem,
    ).also { cachedEmblem = it }

    override fun draw(canvas: Canvas) {
        val side = min(bounds.width(), bounds.height()).toFloat()
        val centerX = bounds.exactCenterX()
        val centerY = bounds.top + bounds.height() * 0.43f
        // With side 100, the glow radius is 46 and the emblem is 80 wide. The ring radius is 40.8,
        // and the bar runs from top+86 to top+100 and is 86 wide.
        val radius = side * 0.46f
        val emblemSize = side * 0.80f
        paint.style = Paint.Style.FILL
        paint.alpha = drawAlpha
        paint.shader = RadialGradient(
            centerX, centerY, radius,
            intArrayOf(Color.argb(if (enabled) 95 else 40, 194, 151, 74), Color.TRANSPARENT),
            null, Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(centerX, centerY, radius, paint)
        // A set shader overrides the paint color, so it must be cleared before the ring and bar
        // take their solid colors.
        paint.shader = null
        canvas.drawBitmap(
            emblem, null,
            RectF(
                centerX - emblemSize / 2f, centerY - emblemSize / 2f,
                centerX + emblemSize / 2f, centerY + emblemSize / 2f,
            ),
            paint,
        )
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = side * if (enabled) 0.017f else 0.009f
        paint.color = Color.argb(drawAlpha, 194, 151, 74)
        canvas.drawCircle(centerX, centerY, emblemSize / 2f + side * 0.008f, paint)
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(drawAlpha, 139, 8, 40)
        // The bar is placed from the top by side, not by height, so on tall bounds it ends at the
        // bottom of the top square.
        canvas.drawRoundRect(
            RectF(
                centerX - side * 0.43f, bounds.top + side * 0.86f,
                centerX + side * 0.43f, bounds.top + side,
            ),
            side * 0.06f, side * 0.06f, paint,
        )
    }

    override fun setAlpha(alpha: Int) { drawAlpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        private var cachedEmblem: Bitmap? = null
    }
}
