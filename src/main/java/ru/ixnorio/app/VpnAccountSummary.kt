/*
 * Turns account JSON into a title and a detail line about paid and bonus access. It picks one
 * subscription, reads its paid_until and access_until timestamps, and lets AccessDate.format
 * render them.
 */
package ru.ixnorio.app

import org.json.JSONObject

internal object VpnAccountSummary {
    data class Summary(val title: String, val detail: String)

    fun describe(data: JSONObject, subscription: String? = null): Summary {
        val items = data.optJSONArray("subscriptions")
        val subscriptions = buildList {
            for (index in 0 until (items?.length() ?: 0)) {
                add(items!!.getJSONObject(index))
            }
        }
        /**
         * Selection falls through three steps: the subscription whose id equals the requested one,
         * then the active subscription with the latest paid_until (access_until when paid_until is
         * absent), then the latest of all. It is null when the array is missing or empty.
         */
        val selected = subscriptions.firstOrNull { subscription != null && it.optString("id") == subscription }
            ?: subscriptions.filter { it.optBoolean("active") }
                .maxByOrNull { it.optLong("paid_until", it.optLong("access_until")) }
            ?: subscriptions.maxByOrNull { it.optLong("paid_until", it.optLong("access_until")) }
        /**
         * Missing or negative timestamps become 0, so a null selection ends in the last branch.
         */
        val paid = selected?.optLong("paid_until")?.coerceAtLeast(0) ?: 0L
        val access = selected?.optLong("access_until")?.coerceAtLeast(0) ?: 0L
        /**
         * Bonus text appears only when access outlasts payment. For example, paid 100 and access
         * 150 mention bonus access until 150, while paid 100 and access 90 do not.
         */
        return if (paid > 0) {
            Summary(
                "Оплачено до ${AccessDate.format(paid)}",
                if (access > paid) "С учётом бонусов доступ до ${AccessDate.format(access)}"
                else "Срок из вашего кабинета Kestrel"
            )
        } else if (access > 0) {
            Summary("Доступ до ${AccessDate.format(access)}", "Оплаченный срок отдельно не указан")
        } else {
            Summary("Нет оплаченного срока", "Тариф и продление доступны в кабинете")
        }
    }
}
