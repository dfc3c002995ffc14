/*
 * Where IxnoRioApi keeps its one session cookie. save throws when the cookie cannot be stored, and
 * clearIfMatches removes the stored cookie only while it is still the given one.
 */
package ru.ixnorio.app

interface SessionStore {
    fun load(): String?
    fun save(value: String)
    fun clearIfMatches(value: String)
}
