/*
 * Draws a three-line centred welcome title with a stepped diagonal shadow, sizing the text to fit
 * both the view's width and its height. Because the words are only painted, the content
 * description gives accessibility services the same text.
 */
package ru.ixnorio.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View

class WelcomeTitle(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        contentDescription = "Вас приветствует NovaLink"
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
        paint.textAlign = Paint.Align.CENTER
        val lines = listOf("Вас", "приветствует", "NovaLink")
        // Sizing starts at 64 sp, and the next line only shrinks it. For example, if the widest
        // line measures 1200 px and targetWidth is 1000 px, the size is scaled by 0.833.
        paint.textSize = 64f * resources.displayMetrics.scaledDensity
        val targetWidth = (width - 48.0f * resources.displayMetrics.density).coerceAtLeast(1f)
        paint.textSize *= (targetWidth / lines.maxOf { paint.measureText(it) }).coerceAtMost(1f)
        // Three lines at 1.22 text sizes each take about 3.66 text sizes, so dividing the height
        // by 4.8 leaves a vertical margin.
        paint.textSize = minOf(paint.textSize, height / 4.8f)
        val lineHeight = paint.textSize * 1.22f
        // This places the first baseline about one line height above centre, shifted down by a
        // third of the font height.
        val top = height / 2f - lineHeight + (paint.fontMetrics.descent - paint.fontMetrics.ascent) / 3f
        lines.forEachIndexed { index, line ->
            val baseline = top + index * lineHeight
            // Clearing the gradient left from the previous line lets the shadow copies use a solid
            // colour.
            paint.shader = null
            // Stacked offset copies, farthest first, form the extruded shadow
            for (offset in 9 downTo 1) {
                paint.color = if (AppTheme.palette(context).dark) 0xFF3A3D44.toInt() else Color.rgb(176, 180, 186)
                // Each offset moves the copy equally right and down, from 9 px to 1 px, so nearer
                // copies overlap farther ones.
                canvas.drawText(line, width / 2f + offset, offset + baseline, paint)
            }
            // The gradient runs vertically from one text size above the baseline down to the
            // baseline.
            val startY = baseline - paint.textSize
            val startColor = if (AppTheme.palette(context).dark) 0xFFECEAE5.toInt() else Color.rgb(48, 51, 55)
            val endColor = if (AppTheme.palette(context).dark) 0xFFECEAE5.toInt() else Color.rgb(48, 51, 55)
            paint.shader = LinearGradient(
                0f,
                startY,
                0f,
                baseline,
                startColor,
                endColor,
                Shader.TileMode.CLAMP,
            )
            // The face is drawn last, on top of all the shadow copies.
            canvas.drawText(line, width / 2f, baseline, paint)
        }
    }
}
