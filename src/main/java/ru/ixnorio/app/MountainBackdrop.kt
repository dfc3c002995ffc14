/*
 * Renders the backdrop in three passes: a solid fill, then the image scaled to cover the width and
 * the top 88% of the height, then a vertical tint gradient over everything. The decoded bitmap is
 * kept in a companion field, so every instance after the first reuses it. subdued only changes how
 * heavily the upper part is tinted.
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
 * Draws the bundled mountain image cover-cropped and centred, under a dark
 * gradient tint.
 */
class MountainBackdrop(
    context: Context,
    private val subdued: Boolean = false,
) : Drawable() {
    /**
     * The first instance decodes the resource and stores it. Later instances reuse that bitmap
     * whatever Context they receive.
     */
    private val image: Bitmap = cached ?: BitmapFactory.decodeResource(
        context.resources,
        R.drawable.mountains,
    ).also { cached = it }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    override fun draw(canvas: Canvas) {
        // The fill shows below the image's bottom edge and through the tint.
        canvas.drawColor(0xFF070F16.toInt())

        // The image's bottom edge sits at 88% of the bounds height.
        val imageBottom = bounds.height() * 0.88f
        // Takes the larger ratio so the image covers both the width and the 88% band. For example,
        // 1080x2400 bounds and a 2000x1000 image give max(0.54, 2.112) = 2.112, so the image is
        // drawn at 4224x2112 with its sides cropped.
        val scale = maxOf(
            bounds.width().toFloat() / image.width,
            imageBottom / image.height,
        )
        val targetWidth = image.width * scale
        val targetHeight = image.height * scale
        val targetLeft = bounds.exactCenterX() - targetWidth / 2
        // Anchors the image's bottom at imageBottom, so any overflow is cut off at the top; in the
        // example above, top = 2112 - 2112 = 0.
        val targetTop = bounds.top + imageBottom - targetHeight

        canvas.drawBitmap(
            image,
            null,
            RectF(targetLeft, targetTop, bounds.exactCenterX() + targetWidth / 2, targetTop + targetHeight),
            paint,
        )

        // The tint darkens toward the bottom: alpha 190 (235 when subdued) at the top, 45 (200) at
        // 60%, and opaque at the bottom, where it matches the fill color.
        paint.shader = LinearGradient(
            0f,
            bounds.top.toFloat(),
            0f,
            bounds.bottom.toFloat(),
            intArrayOf(
                Color.argb(if (subdued) 235 else 190, 7, 15, 22),
                Color.argb(if (subdued) 200 else 45, 7, 15, 22),
                Color.rgb(7, 15, 22),
            ),
            floatArrayOf(0f, 0.6f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(bounds, paint)
        paint.shader = null
    }

    /**
     * Alpha is stored on the shared paint, so it fades the bitmap and tint passes but not the
     * solid fill.
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Always reports opaque, because draw begins with a solid fill.
     */
    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.OPAQUE

    companion object {
        private var cached: Bitmap? = null
    }
}
