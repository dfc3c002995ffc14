/*
 * Checks for repair diagnostics: device ids must be 32 lowercase hex chars, durations are clamped
 * to 0..300000 ms, and ticket returns null unless the value is "Q-" plus 12 uppercase hex chars.
 */
package ru.ixnorio.app

object RepairDiagnostic {
    private const val MAX_DURATION_MS = 5 * 60_000L
    fun deviceAllowed(id: String): Boolean = id.matches(Regex("[a-f0-9]{32}"))
    fun duration(start: Long, end: Long): Long = (end - start).coerceIn(0, MAX_DURATION_MS)
    fun ticket(value: String?): String? = value?.takeIf { it.matches(Regex("Q-[A-F0-9]{12}")) }
    /**
     * Unverified, rolled-back and failed repairs count as needing help.
     */
    fun needsHelp(result: VpnRepairFlow.Result): Boolean =
        result in setOf(VpnRepairFlow.Result.UNVERIFIED, VpnRepairFlow.Result.ROLLED_BACK, VpnRepairFlow.Result.FAILED)
}
