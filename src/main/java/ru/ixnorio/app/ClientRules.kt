/*
 * Pure checks on client input and plan data: which payment and website links are accepted, phone
 * limits per plan, checkout limits and full-name cleanup.
 */
package ru.ixnorio.app

import java.net.URI

object ClientRules {
    /**
     * A malformed string throws inside URI() and becomes false; only https on port 443 or the
     * default port, with no user info, to two fixed hosts passes.
     */
    fun paymentLink(value: String) = runCatching {
        URI(value).run { scheme == "https" && (host == "yookassa.ru" || host == "yoomoney.ru") && rawUserInfo == null && port in setOf(-1, 443) }
    }.getOrDefault(false)
    /**
     * For example, "bundle" with extras 5 gives 2 + 2 = 4, and "home_v2" with limit 0 gives 0
     * rather than -1.
     */
    fun phoneLimit(plan: String, limit: Int, extras: Int) = when (plan) {
        "bundle" -> (2 + extras.coerceIn(0, 2))
        "phones" -> (3 + extras.coerceIn(0, 2))
        "home_v2" -> (limit - 1).coerceAtLeast(0)
        else -> limit.coerceAtLeast(0)
    }
    fun checkoutAllowed(plan: String?, extras: Int) = (plan == null || plan in setOf("bundle", "phones")) && extras in 0..2 || plan == "mobile" && extras in 0..32
    fun fullName(value: String): String {
        require(value.none { Character.isISOControl(it) || Character.getType(it) == Character.FORMAT.toInt() }) { "Укажите ФИО без управляющих символов" }
        // Runs of whitespace collapse to single spaces before the length check, so padding does
        // not count toward the limit.
        val cleaned = value.trim().split(Regex("\\s+")).joinToString(" ")
        require(cleaned.length in 3..150) { "Укажите ФИО от 3 до 150 символов" }
        return cleaned
    }
    fun websiteLink(value: String) = runCatching {
        URI(value).run { scheme == "https" && rawUserInfo == null && port in setOf(-1, 443) && when (host) {
            "examplenet.example" -> true
            "t.me" -> rawPath == "/ExampleNetHelp" && rawQuery == null && rawFragment == null
            else -> false
        } }
    }.getOrDefault(false)
}
