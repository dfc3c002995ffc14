/*
 * Picks a network index: the first validated non-VPN internet network, else the first non-VPN
 * internet network, else null.
 */
package ru.ixnorio.app

object ControlNetworkChoice {
    data class Candidate(val internet: Boolean, val vpn: Boolean, val validated: Boolean)
    fun index(candidates: List<Candidate>): Int? {
        val eligible = candidates.indices.filter { candidates[it].internet && !candidates[it].vpn }
        return eligible.firstOrNull { candidates[it].validated } ?: eligible.firstOrNull()
    }
}
