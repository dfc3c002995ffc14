/*
 * Decides whether a device's config may be exported and builds export and share file names; the
 * share lifetime also gates reads in the share provider.
 */
package ru.ixnorio.app

import org.json.JSONObject

object ConfigExportRules {
    const val SHARE_LIFETIME_MS = 3_600_000L
    fun allowed(account: JSONObject, id: String): Boolean {
        if (!id.matches(Regex("[a-f0-9]{32}"))) return false
        val devices = account.optJSONArray("devices") ?: return false
        // Only the first device with a matching id is considered; later duplicates are ignored.
        val device = (0 until devices.length()).map { devices.getJSONObject(it) }.firstOrNull { it.optString("id") == id } ?: return false
        if (device.optInt("revoked") != 0 || device.optString("desired") != "enable" || device.optBoolean("transfer_pending")) return false
        val subscriptions = account.optJSONArray("subscriptions") ?: return false
        // One active entry among those with the device's subscription id is enough.
        val matches = (0 until subscriptions.length()).map { subscriptions.getJSONObject(it) }.filter { it.optString("id") == device.optString("subscription") }
        return matches.any { it.optBoolean("active") }
    }

    fun filename(device: JSONObject): String {
        val id = device.getString("id")
        require(id.matches(Regex("[a-f0-9]{32}")))
        val kind = if (device.optString("kind") == "router") "R" else "P"
        return "PL-$kind-${id.take(8)}.conf"
    }

    fun shareFilename(nonce: String): String {
        require(nonce.matches(Regex("[A-Za-z0-9_-]{12}")))
        return "PL-$nonce.conf"
    }

    /**
     * A file is readable for one hour, with the end included, and a modification time in the
     * future fails; for example, modifiedAt 1000 with now 3_601_000 is true, but now 3_601_001 is
     * false.
     */
    fun shareReadable(modifiedAt: Long, now: Long): Boolean =
        modifiedAt >= 0 && now >= modifiedAt && now - modifiedAt <= SHARE_LIFETIME_MS
}
