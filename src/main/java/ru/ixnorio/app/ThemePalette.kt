/*
 * Holds the colour set for light or dark mode. Every value depends on the dark flag except
 * indicator.
 */
package ru.ixnorio.app

data class ThemePalette(val dark: Boolean) {
    val background = if (dark) 0xFF16181D.toInt() else 0xFFF6F5F2.toInt()
    val surface = if (dark) 0xFF0F1115.toInt() else 0xFFF9F9F7.toInt()
    val ink = if (dark) 0xFFECEAE5.toInt() else 0xFF181A1C.toInt()
    val muted = if (dark) 0xFF8D9097.toInt() else 0xFF62666B.toInt()
    val border = if (dark) 0xFF2A2D34.toInt() else 0xFFDCDCD8.toInt()
    /**
     * inset, primaryTop, onPrimary and accent reuse earlier properties. They must stay below those
     * properties, because initializers run in order and reading one too early would give 0.
     */
    val inset = if (dark) surface else 0xFFE7E7E5.toInt()
    val primary = if (dark) 0xFF0C0D10.toInt() else 0xFF242629.toInt()
    val primaryTop = if (dark) primary else 0xFF373A3E.toInt()
    val onPrimary = if (dark) ink else background
    val accent = if (dark) ink else primary
    val error = if (dark) 0xFFFFA3B4.toInt() else 0xFF8C142D.toInt()
    val powerBorder = if (dark) 0xFF34373E.toInt() else 0xFFC4C7CA.toInt()
    val indicator = 0xFF3FBF72.toInt()
}
