/*
 * Callers take a snapshot, do their work, then publish against it. Because changed bumps the
 * version and runs its invalidation under the same lock as publish, the two never interleave, and
 * any publish after a change returns false.
 */
package ru.ixnorio.app

/**
 * Version counter for network state; [publish] runs its action only if no
 * change happened since the given snapshot.
 */
class NetworkProof {
    private var version = 0L

    @Synchronized
    fun snapshot(): Long = version

    @Synchronized
    fun current(expected: Long): Boolean = version == expected

    @Synchronized
    fun changed(invalidate: () -> Unit) {
        version += 1
        invalidate()
    }

    @Synchronized
    fun publish(expected: Long, action: () -> Unit): Boolean {
        if (version != expected) return false
        action()
        return true
    }
}
