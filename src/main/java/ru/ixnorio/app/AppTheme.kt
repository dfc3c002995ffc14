/*
 * Stores the user's theme choice in the appearance preferences and combines it with the system
 * night mode into a palette. That palette picks the activity theme and the system bar colours.
 * Because setTheme affects only views created afterwards, apply belongs before the content view is
 * set.
 */
package ru.ixnorio.app

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.view.View

object AppTheme {
    private const val KEY = "theme"

    private fun selection(context: Context): ThemeSelection {
        val prefs = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
        return ThemeSelection(
            { prefs.getString(KEY, null) },
            { choice -> prefs.edit().putString(KEY, choice).commit() }
        )
    }

    fun choice(context: Context): ThemeChoice = selection(context).load()

    fun save(context: Context, choice: ThemeChoice) {
        selection(context).save(choice)
    }

    fun palette(context: Context): ThemePalette {
        // This is true when the configuration's night bits say dark. The stored choice gets this
        // flag and yields the palette's final dark value.
        val system = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        return ThemePalette(choice(context).dark(system))
    }

    fun apply(activity: Activity) {
        activity.setTheme(
            if (palette(activity).dark) R.style.IxnoRioDarkTheme
            else R.style.IxnoRioTheme
        )
    }

    fun bars(activity: Activity) {
        val p = palette(activity)
        activity.window.statusBarColor = p.background
        // Below API 26 the navigation bar takes the primary colour and only the status bar gets
        // dark icons, since the light navigation bar flag needs API 26.
        activity.window.navigationBarColor =
            if (Build.VERSION.SDK_INT >= 26) p.background else p.primary
        activity.window.decorView.systemUiVisibility = if (p.dark) 0 else {
            (if (Build.VERSION.SDK_INT >= 26) View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0) or
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }
}
