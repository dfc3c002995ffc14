/*
 * Turns an exception into user text: I/O failures get a fixed network message, and others get
 * their own message.
 */
package ru.ixnorio.app

import java.io.IOException

object ConnectionErrorMessage {
    fun forUser(error: Exception) =
        if (error is IOException) "Не удалось связаться с ExampleNet. Проверьте интернет или повторите позже."
        else error.message ?: "Не удалось выполнить действие"
}
