/*
 * Stores the policy as one JSON string in private preferences, and reports whether a package is
 * installed and enabled.
 */
package ru.ixnorio.app

import android.content.Context
import android.content.pm.PackageManager

object SplitRoutingPreferences {
    fun load(context: Context): SplitRoutingPolicy {
        val preferences = context.getSharedPreferences("split_routing", Context.MODE_PRIVATE)
        // When nothing has been saved, the default policy is returned, which routes every app
        // through the VPN.
        if (!preferences.contains("policy")) return SplitRoutingPolicy()
        // Any decode failure is replaced by one message asking the user to save the settings
        // again.
        return try {
            SplitRoutingPolicy.decode(preferences.getString("policy", null) ?: error("missing"))
        } catch (cause: Exception) {
            throw IllegalStateException("Настройки маршрутизации повреждены. Откройте раздел и сохраните их заново.")
        }
    }

    fun save(context: Context, policy: SplitRoutingPolicy) {
        val saved = context.getSharedPreferences("split_routing", Context.MODE_PRIVATE)
            .edit()
            .putString("policy", policy.encode())
            .commit()
        check(saved) { "Не удалось сохранить маршрутизацию" }
    }

    fun installed(context: Context, name: String): Boolean = try {
        context.packageManager.getApplicationInfo(name, 0).enabled
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }
}
