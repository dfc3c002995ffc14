/*
 * Validates a pause ticket against the current session and boot count, and reports the time left
 * before its deadline.
 */
package ru.ixnorio.app

/**
 * Ticket for a VPN pause: five minutes long, accepted up to two minutes past the deadline.
 */
data class VpnPauseTicket(
    val id: String,
    val device: String,
    val session: String,
    val created: Long,
    val deadline: Long,
    val boot: Int,
) {
    /**
     * The session must be 64 lowercase hex characters that equal the current one, and the boot
     * count must be unchanged; with created 1_000, deadline must be 301_000 and now must lie in
     * 1_000..421_000.
     */
    fun valid(now: Long, currentBoot: Int, currentSession: String?): Boolean =
        id.isNotBlank() && device.isNotBlank() &&
            session.matches(Regex("[a-f0-9]{64}")) && currentSession == session &&
            currentBoot == boot && boot >= 0 && created >= 0 &&
            deadline - created == 300_000L &&
            now in created..(deadline + 120_000L)

    /**
     * Clamped at zero, so it reads 0 throughout the grace window.
     */
    fun remaining(now: Long): Long = (deadline - now).coerceAtLeast(0)
}
