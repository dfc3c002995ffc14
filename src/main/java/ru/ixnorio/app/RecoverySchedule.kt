/*
 * Computes the spacing between recovery checks and the gate for periodic background checks.
 */
package ru.ixnorio.app

internal object RecoverySchedule {
    /** Spacing between checks of the running loop: 30 s. */
    const val INTERVAL_MS = 30_000L

    /** Interval of the periodic background check: 5 min. */
    const val PERIODIC_INTERVAL_MS = 5 * 60_000L

    /**
     * Time until the next check may start: the rest of [INTERVAL_MS] since [lastCheck],
     * but at least 1 s while a check is [busy].
     */
    fun delay(now: Long, lastCheck: Long, busy: Boolean): Long {
        // A lastCheck later than now counts as a full interval elapsed, so due becomes 0. With now
        // 100_000 and lastCheck 80_000, due is 10_000.
        val due = (INTERVAL_MS - (if (now >= lastCheck) now - lastCheck else INTERVAL_MS))
            .coerceAtLeast(0L)
        // A busy check with 0 due still waits 1 s.
        val floor = if (busy) 1_000L else 0L
        return maxOf(due, floor)
    }

    /**
     * The periodic check runs only for an opted-in, authenticated user with a live tunnel
     * and a real device id (not empty and not a "local_" one).
     */
    fun periodicAllowed(
        enabled: Boolean,
        optedIn: Boolean,
        connected: Boolean,
        authenticated: Boolean,
        deviceId: String?,
    ): Boolean = enabled && optedIn && connected && authenticated &&
        !deviceId.isNullOrEmpty() && !deviceId.startsWith("local_")
}
