/*
 * Fills the bounds with cream, then draws the panorama scaled to cover the width and either the
 * top 70% or the full height. The image is shifted to show a slice right of centre, then washed
 * with a vertical cream gradient. fullPhoto chooses both the cover height and which of the two
 * gradients is used. The decoded bitmap is cached in the companion and shared by all instances.
 */
package ru.ixnorio.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Paints the bundled Ossetia panorama cover-cropped, under a light gradient
 * wash.
 */
class OssetiaBackdrop(
    context: Context,
    private val fullPhoto: Boolean = false,
) : Drawable() {
    private val image: Bitmap = cached ?: BitmapFactory.decodeResource(
        context.resources,
        R.drawable.ossetia_panorama,
    ).also { cached = it }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    override fun draw(canvas: Canvas) {
        // The cream fill shows below the image when it covers only 70% of the height.
        canvas.drawColor(0xFFFFF8EF.toInt())

        val coverHeight = bounds.height() * if (fullPhoto) 1.0f else 0.70f
        // The larger ratio wins, so the image always covers the full width as well as the chosen
        // height.
        val scale = maxOf(
            bounds.width().toFloat() / image.width,
            coverHeight / image.height,
        )
        val width = image.width * scale
        val height = image.height * scale
        // Shifts the crop 78% of the way toward the image's right edge. For example, a 4000 px
        // scaled width in 1000 px bounds at left 0 gives -3000*0.78 = -2340, which shows image x
        // 2340..3340.
        val scrolledLeft = bounds.left - (width - bounds.width()) * 0.78f

        canvas.drawBitmap(
            image,
            null,
            RectF(
                scrolledLeft,
                bounds.top.toFloat(),
                scrolledLeft + width,
                bounds.top + height,
            ),
            paint,
        )

        paint.shader = if (fullPhoto) {
            // Full-photo wash: strong at the top (235), faintest at 55% (30), and slightly heavier
            // again at the bottom (55).
            LinearGradient(
                0f,
                bounds.top.toFloat(),
                0f,
                bounds.bottom.toFloat(),
                intArrayOf(
                    Color.argb(235, 255, 248, 239),
                    Color.argb(80, 255, 248, 239),
                    Color.argb(30, 255, 248, 239),
                    Color.argb(55, 255, 248, 239),
                ),
                floatArrayOf(0f, 0.20f, 0.55f, 1f),
                Shader.TileMode.CLAMP,
            )
        } else {
            // Partial wash: opaque at the top, thinnest at 24%, and opaque again by 80%, so the
            // image's bottom edge at 70% blends into the fill. CLAMP keeps the wash opaque down to
            // the bottom.
            LinearGradient(
                0f,
                bounds.top.toFloat(),
                0f,
                bounds.bottom.toFloat(),
                intArrayOf(
                    Color.rgb(255, 248, 239),
                    Color.argb(70, 255, 248, 239),
                    Color.argb(150, 255, 248, 239),
                    Color.rgb(255, 248, 239),
                ),
                floatArrayOf(0f, 0.24f, 0.58f, 0.80f),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRect(bounds, paint)
        paint.shader = null
    }

    /**
     * Alpha sits on the shared paint, so it fades the image and the wash but not the cream fill.
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Always reports opaque, because draw starts with a solid fill.
     */
    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.OPAQUE

    companion object {
        private var cached: Bitmap? = null
    }
}
