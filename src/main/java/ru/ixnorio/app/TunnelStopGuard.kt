/*
 * Counts stops in progress, so expected() can tell callers that a tunnel stop is deliberate.
 * Overlapping stopping calls stack, and the finally block decrements even when action throws.
 */
package ru.ixnorio.app

import java.util.concurrent.atomic.AtomicInteger

internal class TunnelStopGuard {
    private val pending = AtomicInteger()

    fun expected(): Boolean = pending.get() > 0

    fun <T> stopping(action: () -> T): T {
        pending.incrementAndGet()
        try {
            return action()
        } finally {
            pending.decrementAndGet()
        }
    }
}
