/*
 * Decides autopay actions from the subscription's autopay state. Active or binding allows
 * disabling; any other state, or no subscription at all, allows binding if the account offers
 * autopay.
 */
package ru.ixnorio.app

import org.json.JSONObject

object AutopayRules {
    fun canBind(account: JSONObject, subscription: JSONObject?): Boolean =
        account.optBoolean("autopay_available", false) &&
            subscription?.optJSONObject("autopay")?.optString("state") !in setOf("active", "binding")

    fun canDisable(subscription: JSONObject): Boolean =
        subscription.optJSONObject("autopay")?.optString("state") in setOf("active", "binding")
}
