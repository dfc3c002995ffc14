/*
 * Rebuilds a tunnel config so its per-app routing matches a policy, and leaves the peers
 * unchanged. The policy is validated and each package is checked with the caller's installed
 * predicate before the try block, so those failures keep their own messages. The interface section
 * is then rendered to text, edited line by line and parsed back. Any failure in that last stage
 * becomes one generic IllegalStateException.
 */
package ru.ixnorio.app

import org.amnezia.awg.config.Config
import org.amnezia.awg.config.Interface

object SplitRoutingConfig {
    fun apply(config: Config, policy: SplitRoutingPolicy, installed: (String) -> Boolean): Config {
        policy.validate()
        policy.packages.forEach { packageName ->
            check(installed(packageName)) {
                "Одно из выбранных приложений удалено или отключено. Обновите список маршрутизации."
            }
        }
        // Existing IncludedApplications or ExcludedApplications lines are dropped, whatever their
        // letter case, so after the mode is applied at most one of them remains, and ALL leaves
        // neither.
        val keys = setOf("includedapplications", "excludedapplications")
        return try {
            val lines = config.`interface`.toAwgQuickString()
                .lineSequence()
                .filter { it.isNotBlank() && it.substringBefore('=').trim().lowercase() !in keys }
                .toMutableList()
            when (policy.mode) {
                SplitRoutingPolicy.Mode.ALL -> Unit
                SplitRoutingPolicy.Mode.ONLY ->
                    lines += "IncludedApplications = ${policy.packages.sorted().joinToString(", ")}"
                SplitRoutingPolicy.Mode.EXCEPT ->
                    lines += "ExcludedApplications = ${policy.packages.sorted().joinToString(", ")}"
            }
            Config.Builder()
                .setInterface(Interface.parse(lines))
                .addPeers(config.peers)
                .build()
        } catch (cause: Exception) {
            throw IllegalStateException("Не удалось подготовить маршрутизацию VPN")
        }
    }
}
