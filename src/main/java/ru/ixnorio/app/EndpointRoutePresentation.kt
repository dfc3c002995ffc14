/*
 * Reads a device JSON object and finds the label of the option whose id equals the endpoint_route
 * entry id.
 */
package ru.ixnorio.app

import org.json.JSONObject

object EndpointRoutePresentation {
    /**
     * Returns the label of the route option whose id matches the entry, or null
     * when the route, the option or a non-blank label is missing.
     */
    fun label(device: JSONObject?): String? {
        val endpoint = device?.optJSONObject("endpoint_route") ?: return null
        val options = endpoint.optJSONArray("options") ?: return null
        // optString gives an empty string when entry is missing. In that case, an option with a
        // missing or empty id would match.
        val entry = endpoint.optString("entry")
        // Items that are not objects are skipped. If ids repeat, the first matching option wins.
        val choice = (0 until options.length())
            .mapNotNull { options.optJSONObject(it) }
            .firstOrNull { it.optString("id") == entry }
        return choice?.optString("label")?.takeIf { it.isNotBlank() }
    }
}
