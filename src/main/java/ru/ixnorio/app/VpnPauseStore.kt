/*
 * Keeps at most one pause ticket as a JSON string under the key ticket in private preferences,
 * read and written synchronously by VpnPauseService.
 */
package ru.ixnorio.app

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

class VpnPauseStore(context: Context) {
    private val prefs = context.getSharedPreferences("vpn_pause", Context.MODE_PRIVATE)

    /**
     * Returns null when nothing is stored or a field is missing or malformed, since runCatching
     * turns JSON errors into null.
     */
    fun load(): VpnPauseTicket? = runCatching {
        val raw = prefs.getString("ticket", null) ?: return null
        val value = JSONObject(raw)
        VpnPauseTicket(
            id = value.getString("id"),
            device = value.getString("device"),
            session = value.getString("session"),
            created = value.getLong("created"),
            deadline = value.getLong("deadline"),
            boot = value.getInt("boot")
        )
    }.getOrNull()

    /**
     * commit writes synchronously, and check throws IllegalStateException when it reports failure.
     */
    fun save(value: VpnPauseTicket) = check(prefs.edit().putString("ticket", JSONObject()
        .put("id", value.id).put("device", value.device).put("session", value.session)
        .put("created", value.created).put("deadline", value.deadline).put("boot", value.boot)
        .toString()).commit())

    /**
     * Clears every key in the preferences file, not just ticket.
     */
    fun clear() = check(prefs.edit().clear().commit())
}
