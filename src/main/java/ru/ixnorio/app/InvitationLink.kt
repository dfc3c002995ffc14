/*
 * Turns invite and login deep links into checked values and returns null for anything unexpected.
 * Both entry points first parse the string, capped at 1024 characters. They reject URIs with user
 * info, an explicit port or a query, then require an exact scheme, host and path.
 */
package ru.ixnorio.app

import java.net.URI

object InvitationLink {
    private fun uri(value: String?): URI? = try {
        if (value != null && value.length <= 1024) URI(value) else null
    } catch (exception: Exception) {
        null
    }

    private fun clean(value: URI) =
        value.rawUserInfo == null && value.port == -1 && value.rawQuery == null

    // Accepts only the two invite receivers. A token-less ixnorio: link
    // without a fragment falls back to the separately supplied token.
    fun token(value: String?, extra: String? = null): String? {
        val parsed = uri(value) ?: return null
        if (!clean(parsed)) return null
        val canonical =
            parsed.scheme == "https" && parsed.host == "invite-host.example" &&
                parsed.rawPath == "/family/invite/"
        val legacy =
            parsed.scheme == "ixnorio" && parsed.host == "family" &&
                parsed.rawPath == "/invite/"
        if (!canonical && !legacy) return null
        // A fragment made of "token=" followed by 43 URL-safe characters yields those 43
        // characters. Any other fragment yields null, even when extra is supplied.
        val token = parsed.rawFragment
            ?.takeIf { it.startsWith("token=") }
            ?.substring("token=".length)
            ?: extra?.takeIf {
                legacy && parsed.rawFragment == null
            }
        return token?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{43}")) }
    }

    fun login(value: String?, phone: String?, slot: Int): Pair<String, Int>? {
        val parsed = uri(value) ?: return null
        // The login link carries no data of its own, so the phone and slot come from the caller.
        if (!clean(parsed) || parsed.scheme != "ixnorio" || parsed.host != "family" ||
            parsed.rawPath != "/login/" || parsed.rawFragment != null) return null
        if (phone == null) return null
        // The phone must be "+" followed by 10 to 15 digits and the slot must be 2 or 3; otherwise
        // the result is null.
        return if (phone.matches(Regex("\\+[0-9]{10,15}")) && slot in 2..3) phone to slot
        else null
    }
}
