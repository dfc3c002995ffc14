/*
 * Builds a Toast whose view is a TextView styled from the AppTheme palette: ink text on a rounded
 * surface-coloured background with a border stroke. Padding, corner radius and stroke width are
 * given in dp and multiplied by the display density.
 */
package ru.ixnorio.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import android.widget.Toast

object ThemeToast {
    fun makeText(context: Context, message: CharSequence, duration: Int): Toast {
        val palette = AppTheme.palette(context)
        val density = context.resources.displayMetrics.density
        return Toast(context).apply {
            view = TextView(context).apply {
                text = message
                textSize = 14f
                setTextColor(palette.ink)
                setPadding((20 * density).toInt(), (14 * density).toInt(), (20 * density).toInt(), (14 * density).toInt())
                background = GradientDrawable().apply {
                    setColor(palette.surface)
                    cornerRadius = 16 * density
                    // The stroke width truncates the density to whole pixels but never goes below
                    // 1. For example, density 0.75 gives 0, which is raised to 1, and density
                    // 2.625 gives 2.
                    setStroke(density.toInt().coerceAtLeast(1), palette.border)
                }
            }
            setDuration(duration)
        }
    }
}
