/*
 * Reads an account JSON object to build the screen's country list, its live phones, the first
 * subscription with a free phone slot and the selected phone. selectedPhone builds on
 * activePhones, while slot compares counted devices against ClientRules.phoneLimit. Missing arrays
 * count as empty, so the methods then return an empty list or null.
 */
package ru.ixnorio.app

import org.json.JSONObject

object AppScreenRules {
    data class Country(val id: String, val title: String, val available: Boolean)

    /** Список стран берётся из данных аккаунта; повторы по id отбрасываются. */
    fun countries(data: JSONObject): List<Country> {
        val array = data.optJSONArray("countries")
        /**
         * Entries that are not objects or that have a blank id are skipped. A blank label falls
         * back to the CountryPresentation title for that id, and distinctBy keeps the first entry
         * per id.
         */
        return (0 until (array?.length() ?: 0)).mapNotNull { index ->
            val country = array!!.optJSONObject(index) ?: return@mapNotNull null
            val node = country.optString("id").takeIf(String::isNotBlank)
                ?: return@mapNotNull null
            Country(
                node,
                country.optString("label").takeIf(String::isNotBlank)
                    ?: CountryPresentation.forNode(node, "Сервер IxnoRio").title,
                country.optBoolean("available")
            )
        }.distinctBy(Country::id)
    }

    fun activePhones(data: JSONObject): List<JSONObject> {
        val subscriptions = data.optJSONArray("subscriptions")
        // These are the ids of active subscriptions. A device counts only if it is mobile, not
        // revoked, set to enable and its subscription field is in this set.
        val active = (0 until (subscriptions?.length() ?: 0)).map { subscriptions!!.getJSONObject(it) }
            .filter { it.optBoolean("active") }.map { it.optString("id") }.toSet()
        val devices = data.optJSONArray("devices")
        return (0 until (devices?.length() ?: 0)).map { devices!!.getJSONObject(it) }.filter {
            it.optString("kind") == "mobile" && it.optInt("revoked") == 0 &&
                it.optString("desired") == "enable" && it.optString("subscription") in active
        }
    }

    /** Первая активная подписка, у которой ещё есть свободный слот для телефона. */
    fun slot(data: JSONObject): JSONObject? {
        val subscriptions = data.optJSONArray("subscriptions")
        val devices = data.optJSONArray("devices")
        return (0 until (subscriptions?.length() ?: 0)).map { subscriptions!!.getJSONObject(it) }
            .firstOrNull { sub ->
                sub.optBoolean("active") &&
                    (0 until (devices?.length() ?: 0)).map { devices!!.getJSONObject(it) }.count {
                        // Used slots are the non-revoked mobile devices on this subscription plus
                        // family_reserved. For example, 2 devices and 1 reserved fill a limit of
                        // 3, so the next subscription is tried.
                        it.optString("subscription") == sub.optString("id") && it.optInt("revoked") == 0 &&
                            it.optString("kind") == "mobile"
                    } + sub.optInt("family_reserved") < ClientRules.phoneLimit(
                        sub.optString("plan"), sub.optInt("limit"), sub.optInt("extras")
                    )
            }
    }

    /** Выбранный телефон: по id устройства или первый подходящий, без ожидающего переноса. */
    fun selectedPhone(
        data: JSONObject,
        device: String?,
        country: String?,
        connected: Boolean
    ): JSONObject? {
        val phones = activePhones(data)
        // With a device id, only that phone can match; otherwise the first eligible phone wins. A
        // pending transfer always excludes a phone, and node must equal country unless connected
        // is true or country is null.
        return if (device != null) phones.find {
            it.optString("id") == device && !it.optBoolean("transfer_pending") &&
                (connected || country == null || it.optString("node") == country)
        }
        else phones.find {
            !it.optBoolean("transfer_pending") && (connected || country == null ||
                it.optString("node") == country)
        }
    }
}
