/*
 * Turns a feed JSON into reminder items and hashes session cookies into markers. items repeats the
 * scope and freshness checks that refresh makes, then keeps only well-formed entries.
 */
package ru.ixnorio.app

import java.security.MessageDigest
import org.json.JSONObject

object ReminderRules {
    private val stages = setOf("3d", "1d", "5h")
    data class Item(val id: String, val title: String, val body: String, val until: Long)

    /**
     * Gives the 64-char lowercase hex SHA-256 of the cookie's UTF-8 bytes; null gives null.
     */
    fun sessionMarker(cookie: String?): String? = cookie?.let {
        MessageDigest.getInstance("SHA-256").digest(it.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
    }

    fun items(feed: JSONObject?, now: Long): List<Item> {
        if (feed == null || !Regex("[a-f0-9]{64}").matches(feed.optString("scope"))) return emptyList()
        val checkedAt = feed.optLong("checked_at")
        if (checkedAt > now + 120 || now - checkedAt > 300) return emptyList()
        val array = feed.optJSONArray("items") ?: return emptyList()
        // Reads only the first 20 slots; entries that fail a check become null and are dropped,
        // and distinctBy keeps the first item for each id.
        return (0 until minOf(array.length(), 20)).mapNotNull { index ->
            val item = array.optJSONObject(index)
            val id = item?.optString("id").orEmpty()
            val until = item?.optLong("expires_at") ?: 0L
            val title = item?.optString("title").orEmpty()
            val body = item?.optString("body").orEmpty()
            // An item needs a 64-hex id, an expires_at after now and no more than 259200 s (3
            // days) ahead, a title of 1–100 chars, a body of 1–600 chars, and a stage of 3d, 1d or
            // 5h.
            if (!Regex("[a-f0-9]{64}").matches(id) || until <= now || until - now > 3 * 24 * 3600
                    || title.length !in 1..100 || body.length !in 1..600 || item?.optString("stage") !in stages) null
            else Item(id, title, body, until)
        }.distinctBy { it.id }
    }
}
