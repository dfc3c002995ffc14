/*
 * Rate-limits recovery attempts by keeping accepted timestamps oldest first and dropping those
 * outside the window.
 */
package ru.ixnorio.app

/** Allows at most three attempts per 15 minutes, at least one minute apart. */
internal class RecoveryBudget {
    private val attempts = ArrayDeque<Long>()

    @Synchronized
    fun acquire(now: Long): Boolean {
        // With attempts at 0, 2 and 4 minutes, a request at 15 minutes drops the first and
        // succeeds.
        while (attempts.isNotEmpty() && now - attempts.first() >= 15 * 60_000L) {
            attempts.removeFirst()
        }
        if (attempts.size >= 3) return false
        val latest = attempts.lastOrNull()
        if (latest != null && now - latest < 60_000L) return false
        attempts.addLast(now)
        return true
    }
}
