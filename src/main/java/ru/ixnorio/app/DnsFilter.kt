/*
 * Keeps the filter switch in private shared preferences. When the switch is on, rebuilds a config
 * so its interface has only the filtering resolvers. apply turns the interface into awg-quick text
 * and passes the lines through DnsFilterLines. It then parses them back into an Interface and adds
 * the original peers unchanged.
 */
package ru.ixnorio.app

import android.content.Context
import org.amnezia.awg.config.BadConfigException
import org.amnezia.awg.config.Config
import org.amnezia.awg.config.Interface

/**
 * Optional filtering resolver: a stored on/off switch and a rewrite of the
 * interface DNS lines of a full-tunnel configuration.
 */
object DnsFilter {
    private const val PREFS = "dns_filter"
    private const val KEY_ENABLED = "enabled"

    fun enabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

    /** Saved with commit(); fails when the write does not succeed. */
    fun setEnabled(context: Context, value: Boolean) {
        // check throws IllegalStateException when commit returns false, so a failed write is never
        // silent.
        check(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ENABLED, value)
                .commit(),
        )
    }

    /**
     * Returns the config unchanged when disabled. Otherwise replaces the
     * interface DNS lines; at least one peer must route 0.0.0.0/0.
     */
    @Throws(BadConfigException::class)
    fun apply(config: Config, enabled: Boolean): Config {
        if (!enabled) return config
        check(config.peers.any { peer -> peer.allowedIps.any { it.toString() == "0.0.0.0/0" } }) {
            "Фильтр требует полный VPN-маршрут. Выключите фильтр для этого профиля."
        }
        // Parsing the rewritten lines or building the config can throw BadConfigException.
        return Config.Builder()
            .setInterface(Interface.parse(
                DnsFilterLines.apply(config.`interface`.toAwgQuickString().lines())
            ))
            .addPeers(config.peers)
            .build()
    }
}
