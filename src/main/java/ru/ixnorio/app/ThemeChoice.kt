/*
 * Lists the theme options and the string each is stored as. parse maps null or unknown values to
 * LIGHT.
 */
package ru.ixnorio.app

enum class ThemeChoice(val stored: String, val label: String) {
    LIGHT("light", "Светлая"),
    DARK("dark", "Тёмная"),
    SYSTEM("system", "Как в системе");

    fun dark(systemDark: Boolean): Boolean =
        this == DARK || this == SYSTEM && systemDark

    companion object {
        fun parse(value: String?): ThemeChoice = entries.firstOrNull {
            it.stored == value
        } ?: LIGHT
    }
}
