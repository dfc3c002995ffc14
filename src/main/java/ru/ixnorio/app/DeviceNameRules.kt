/*
 * Checks and tidies a device name. Control characters are rejected first. Then whitespace runs
 * collapse to single spaces and the text is NFC-normalized, before the length and angle-bracket
 * checks.
 */
package ru.ixnorio.app

import java.text.Normalizer

object DeviceNameRules {
    fun normalize(value: String): String {
        require(value.none { it.isISOControl() || isFormatControl(it) }) {
            "Укажите имя без управляющих символов"
        }
        val name = Normalizer.normalize(
            value.trim().split(Regex("\\s+")).joinToString(" "),
            Normalizer.Form.NFC,
        )
        // Length is counted after tidying, so "  a   b " becomes "a b", with length 3.
        require(name.length in 1..60 && '<' !in name && '>' !in name) {
            "Имя устройства должно содержать от 1 до 60 символов"
        }
        return name
    }

    /**
     * Every character in the Unicode format category is treated as one to reject.
     */
    private fun isFormatControl(character: Char): Boolean =
        Character.getType(character).toByte() == Character.FORMAT
}
