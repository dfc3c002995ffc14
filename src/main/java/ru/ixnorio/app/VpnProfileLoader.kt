/*
 * Builds the tunnel Config for one device from the account data. The source is either a profile
 * imported and stored locally or a server-issued profile for an active mobile device. Either
 * backend config then passes through split routing and, after that, the DNS filter, and the
 * account JSON is returned alongside the result.
 */
package ru.ixnorio.app

import android.content.Context
import org.amnezia.awg.config.Config
import org.json.JSONObject
import java.io.ByteArrayInputStream

class VpnProfileLoader(
    private val context: Context,
    private val api: IxnoRioApi,
) {
    /**
     * Missing, inactive or unreadable devices and profiles throw IllegalStateException with a
     * user-facing message; exceptions from the api calls are not caught here.
     */
    fun prepare(deviceId: String): Pair<JSONObject, Config> {
        val account = api.account()
        val accountNumber = account.optString("account_number")
        // An imported profile is recognised only by matching deviceId against the id
        // ImportedConfigRules derives from the account number, never through the devices array.
        val imported = deviceId == ImportedConfigRules.id(accountNumber)
        val backend = if (imported) {
            val profile = ImportedConfigStore(context, accountNumber).load()
                ?: throw IllegalStateException("Импортированный профиль не найден")
            try {
                // Any parse failure is replaced by a generic message, so the underlying cause is
                // dropped.
                ByteArrayInputStream(profile.text.toByteArray(Charsets.UTF_8)).use(Config::parse)
            } catch (_: Exception) {
                throw IllegalStateException("Не удалось прочитать импортированный профиль")
            }
        } else {
            val devices = account.optJSONArray("devices") ?: error("Устройство не найдено")
            val subscriptions = account.optJSONArray("subscriptions") ?: error("Подписка не найдена")
            val current = List(devices.length()) { devices.getJSONObject(it) }
                .firstOrNull { it.optString("id") == deviceId } ?: error("Устройство не найдено")
            val active = List(subscriptions.length()) { subscriptions.getJSONObject(it) }
                .any { it.optString("id") == current.optString("subscription") && it.optBoolean("active") }
            // An unknown device id, or a missing devices or subscriptions array, has already
            // failed with error() before this kind check.
            if (current.optString("kind") != "mobile") {
                throw IllegalStateException("Этот профиль нельзя включить на телефоне")
            }
            // Rejects the device when its linked subscription is absent or inactive, a transfer is
            // pending, revoked is nonzero, or desired is anything but enable; optInt reads a
            // missing revoked as 0.
            if (!active || current.optBoolean("transfer_pending") ||
                current.optInt("revoked") != 0 || current.optString("desired") != "enable"
            ) {
                throw IllegalStateException("Подписка или устройство не активны")
            }
            val serverConfig = api.config(deviceId)
            try {
                Config.parse(serverConfig.inputStream())
            } catch (_: Exception) {
                throw IllegalStateException("Не удалось прочитать профиль VPN")
            } finally {
                // Runs after parsing whether or not it succeeded, so the downloaded profile bytes
                // do not stay in the array.
                serverConfig.fill(0)
            }
        }
        // The lambda gives SplitRoutingConfig an install check backed by SplitRoutingPreferences;
        // DNS filtering is applied to this split-routed result, not to the raw backend.
        val withSplit = SplitRoutingConfig.apply(backend, SplitRoutingPreferences.load(context)) {
            SplitRoutingPreferences.installed(context, it)
        }
        val protectedConfig = DnsFilter.apply(withSplit, DnsFilter.enabled(context))
        return account to protectedConfig
    }
}
