/*
 * Loads and saves the theme through injected read and write functions. save throws
 * IllegalStateException when write returns false.
 */
package ru.ixnorio.app

class ThemeSelection(
    private val read: () -> String?,
    private val write: (String) -> Boolean,
) {
    fun load(): ThemeChoice = ThemeChoice.parse(read())
    fun save(choice: ThemeChoice) {
        check(write(choice.stored)) { "Не удалось сохранить оформление" }
    }
}
