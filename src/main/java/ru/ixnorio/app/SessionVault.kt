/*
 * Keeps the session cookie in the app's private preferences, written synchronously with commit.
 */
package ru.ixnorio.app

import android.content.Context

class SessionVault(context: Context) : SessionStore {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    override fun load(): String? = prefs.getString("cookie", null)

    override fun save(value: String) {
        check(prefs.edit().putString("cookie", value).commit()) { "Не удалось сохранить вход" }
    }

    @Synchronized
    override fun clearIfMatches(value: String) {
        if (load() == value) check(prefs.edit().remove("cookie").commit()) { "Не удалось удалить вход" }
    }
}
