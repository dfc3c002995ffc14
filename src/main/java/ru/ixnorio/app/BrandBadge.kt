/*
 * Draws a square badge icon in code: a shaded rounded tile with a line-art pictogram chosen by the
 * kind string, in light or dark colours. All shapes use a fixed 64 by 64 unit space that draw()
 * scales onto the drawable's bounds, while size only sets the intrinsic width and height reported
 * to layouts. One Paint is shared by every shape, and each step in draw() resets its style, colour
 * and shader before use, so the order of those assignments matters.
 */
package ru.ixnorio.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable

class BrandBadge(private val kind: String, private val size: Int, private val dark: Boolean = false) : Drawable() {
    /**
     * Reused for every shape; the colour filter from setColorFilter stays on it across draws
     * because draw() never resets it.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private var drawAlpha = 255
    override fun getIntrinsicWidth() = size
    override fun getIntrinsicHeight() = size
    override fun setAlpha(alpha: Int) { drawAlpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { p.colorFilter = colorFilter }
    @Deprecated("Drawable opacity") override fun getOpacity() = PixelFormat.TRANSLUCENT
    override fun draw(canvas: Canvas) {
        // The saved count lets restoreToCount undo the translate and scale; for example, bounds
        // 128 px wide give a scale of 2, so the 64-unit tile fills them.
        val save = canvas.save(); canvas.translate(bounds.left.toFloat(), bounds.top.toFloat()); canvas.scale(bounds.width() / 64f, bounds.height() / 64f)
        // The shadow tile spans 8 to 62 while the face spans 3 to 57, so it shows 5 units below
        // the face; the shader is cleared first because it may carry over from the previous draw.
        p.style = Paint.Style.FILL; p.color = if (dark) 0xFF2A2D34.toInt() else Color.rgb(218, 219, 218); p.alpha = drawAlpha; p.shader = null; canvas.drawRoundRect(5f, 8f, 59f, 62f, 19f, 19f, p)
        // The gradient runs diagonally across the face tile in the 64-unit space, so it stretches
        // with the bounds.
        p.shader = LinearGradient(0f, 0f, 64f, 58f, if (dark) 0xFF0F1115.toInt() else Color.rgb(247, 247, 245), if (dark) 0xFF16181D.toInt() else Color.rgb(228, 229, 227), Shader.TileMode.CLAMP); canvas.drawRoundRect(5f, 3f, 59f, 57f, 19f, 19f, p)
        // The shader must be null here, or the pictogram would be painted with the face gradient;
        // the stroke width of 4 units scales with the bounds.
        p.shader = null; p.color = if (dark) 0xFFECEAE5.toInt() else Color.rgb(48, 51, 55); p.alpha = drawAlpha; p.strokeWidth = 4f; p.strokeCap = Paint.Cap.ROUND; p.strokeJoin = Paint.Join.ROUND
        // Style stays FILL from the tile step unless a branch sets STROKE, so "account" draws
        // solid shapes. Any other kind, including an empty string, falls to else. In "settings",
        // spokes run from radius 15 to 20 every 45 degrees; i = 2 gives 90 degrees and a line from
        // (32, 46) to (32, 51).
        when (kind) {
            "phone" -> { p.style = Paint.Style.STROKE; canvas.drawRoundRect(23f, 13f, 41f, 49f, 4f, 4f, p); canvas.drawLine(29f, 44f, 35f, 44f, p) }
            "router" -> { p.style = Paint.Style.STROKE; canvas.drawRoundRect(15f, 30f, 49f, 46f, 4f, 4f, p); canvas.drawLine(20f, 30f, 20f, 16f, p); canvas.drawLine(44f, 30f, 44f, 16f, p); canvas.drawCircle(40f, 38f, 1f, p) }
            "help" -> { p.style = Paint.Style.STROKE; canvas.drawCircle(32f, 31f, 17f, p); p.style = Paint.Style.FILL; p.typeface = Typeface.create("sans-serif", Typeface.BOLD); p.textAlign = Paint.Align.CENTER; p.textSize = 27f; canvas.drawText("?", 32f, 41f, p) }
            "repeat" -> { p.style = Paint.Style.STROKE; canvas.drawArc(17f, 17f, 47f, 47f, 20f, 270f, false, p); val arrow = Path(); arrow.moveTo(43f, 15f); arrow.lineTo(47f, 26f); arrow.lineTo(36f, 25f); canvas.drawPath(arrow, p) }
            "account" -> { canvas.drawCircle(32f, 23f, 7f, p); canvas.drawRoundRect(20f, 34f, 44f, 46f, 6f, 6f, p) }
            "home" -> { p.style = Paint.Style.STROKE; val house = Path(); house.moveTo(16f, 30f); house.lineTo(32f, 16f); house.lineTo(48f, 30f); house.moveTo(20f, 29f); house.lineTo(20f, 45f); house.lineTo(44f, 45f); house.lineTo(44f, 29f); canvas.drawPath(house, p) }
            "settings" -> { p.style = Paint.Style.STROKE; canvas.drawCircle(32f, 31f, 15f, p); canvas.drawCircle(32f, 31f, 5f, p); repeat(8) { i -> val angle = Math.toRadians(i * 45.0); canvas.drawLine((32f + 15 * Math.cos(angle)).toFloat(), (31f + 15 * Math.sin(angle)).toFloat(), (32f + 20 * Math.cos(angle)).toFloat(), (31f + 20 * Math.sin(angle)).toFloat(), p) } }
            else -> { p.style = Paint.Style.STROKE; canvas.drawArc(18f, 17f, 46f, 45f, -50f, 280f, false, p); canvas.drawLine(32f, 15f, 32f, 31f, p) }
        }
        // Undoes the translate and scale so the caller's canvas is left as it was.
        canvas.restoreToCount(save)
    }
}
