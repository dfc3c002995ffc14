/*
 * Holds which apps the VPN covers and converts the policy to and from versioned JSON. Both encode
 * and decode run validate, so a stored policy always obeys the same limits.
 */
package ru.ixnorio.app

import org.json.JSONArray
import org.json.JSONObject

data class SplitRoutingPolicy(
    val mode: Mode = Mode.ALL,
    val packages: Set<String> = emptySet(),
) {
    enum class Mode { ALL, ONLY, EXCEPT }

    fun validate(): SplitRoutingPolicy {
        require(packages.size <= 500)
        require(packages.all {
            it.length <= 255 && it.matches(Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+"))
        })
        // ALL must have no packages, and ONLY or EXCEPT must have at least one. For example, ONLY
        // with an empty set fails here.
        require((mode == Mode.ALL) == packages.isEmpty())
        return this
    }

    /**
     * Packages are sorted, so the same set always encodes to the same string.
     */
    fun encode(): String = JSONObject()
        .put("version", 1)
        .put("mode", validate().mode.name)
        .put("packages", JSONArray(packages.sorted()))
        .toString()

    fun label(): String = when (mode) {
        Mode.ALL -> "Все приложения через VPN"
        Mode.ONLY -> "Через VPN: ${packages.size} приложений"
        Mode.EXCEPT -> "Напрямую: ${packages.size} приложений"
    }

    companion object {
        fun decode(raw: String): SplitRoutingPolicy {
            require(raw.length <= 150_000)
            val root = JSONObject(raw)
            // Only exactly these three keys are accepted, so an extra or missing key is rejected.
            require(root.keys().asSequence().toSet() == setOf("version", "mode", "packages"))
            require(root.get("version") is Int && root.getInt("version") == 1)
            val items = root.getJSONArray("packages")
            require(items.length() <= 500)
            val packages = List(items.length()) { index ->
                require(items.get(index) is String)
                items.getString(index)
            }
            // Duplicates are checked on the list, because converting it to a set would merge them
            // silently.
            require(packages.toSet().size == packages.size)
            return SplitRoutingPolicy(Mode.valueOf(root.getString("mode")), packages.toSet()).validate()
        }
    }
}
