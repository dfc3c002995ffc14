/*
 * Shows non-blank notices while connected, hiding the two routine traffic-verified messages.
 */
package ru.ixnorio.app

internal object VpnHomeNotice {
    fun visible(text: String, connected: Boolean): Boolean =
        connected && text.isNotBlank() && text !in setOf(
            "Трафик через VPN проверен",
            "Соединение восстановлено, трафик проверен"
        )
}
