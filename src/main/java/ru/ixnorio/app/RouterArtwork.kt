/*
 * Draws a router picture scaled to fit and centred, then overlays a coloured status light with a
 * radial glow for connected, disconnected or unknown (null). The bitmap is decoded once and shared
 * by every instance through the companion.
 */
package ru.ixnorio.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

class RouterArtwork(context: Context, private val connected: Boolean?) : View(context) {
    companion object {
        /**
         * Process-wide, so only the first instance decodes the resource.
         */
        private var cached: Bitmap? = null
    }

    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val artwork = cached ?: BitmapFactory.decodeResource(context.resources, R.drawable.router_studio)
        .also { cached = it }

    init {
        // Decorative only, so screen readers skip it.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The smaller ratio keeps the whole image visible: a 400x200 bitmap in a 200x200 view
        // scales by 0.5 to 200x100 and is centred at y=50.
        val scale = minOf(width / artwork.width.toFloat(), height / artwork.height.toFloat())
        val w = artwork.width * scale
        val h = artwork.height * scale
        val x = (width - w) / 2f
        val y = (height - h) / 2f
        // Clears the gradient left by the previous draw, which would otherwise tint the bitmap.
        p.shader = null
        canvas.drawBitmap(artwork, null, RectF(x, y, x + w, y + h), p)
        val color = when (connected) {
            // Only the connected colour depends on whether the theme palette is dark.
            true -> if (AppTheme.palette(context).dark) 0xFF3FBF72.toInt() else 0xFF5CF1C9.toInt()
            false -> 0xFFEEBE78.toInt()
            null -> 0xFF768A8B.toInt()
        }
        // Status light with a soft glow, placed on the router image
        val bx = x + w * .83f
        val by = y + h * .78f
        // Scaled by density so the dot keeps its physical size, and the glow spans three radii,
        // fading to transparent.
        val r = resources.displayMetrics.density * 2.7f
        p.shader = RadialGradient(bx, by, r * 3f, intArrayOf(color, Color.TRANSPARENT), null, Shader.TileMode.CLAMP)
        canvas.drawCircle(bx, by, r * 3f, p)
        // Clears the shader so the solid core uses p.color.
        p.shader = null
        p.color = color
        canvas.drawCircle(bx, by, r, p)
    }
}
