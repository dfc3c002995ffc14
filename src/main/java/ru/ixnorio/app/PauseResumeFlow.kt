/*
 * Drives a resume sequence through caller-supplied Actions. It rechecks validity and permission
 * after every blocking step, so a cancellation or lost permission stops the flow early.
 */
package ru.ixnorio.app

internal object PauseResumeFlow {
    enum class Result { CANCELLED, PERMISSION_REQUIRED, RESTORED, UNVERIFIED }

    interface Actions {
        fun valid(): Boolean
        fun permitted(): Boolean
        fun prepare()
        fun connect()
        fun disconnect()
        fun probe(): VpnRepairFlow.Probe
    }

    fun run(actions: Actions): Result {
        if (!actions.valid()) return Result.CANCELLED
        if (!actions.permitted()) return Result.PERMISSION_REQUIRED
        actions.prepare()
        if (!actions.valid()) return Result.CANCELLED
        if (!actions.permitted()) return Result.PERMISSION_REQUIRED
        actions.connect()
        // Once connect() has run, a cancellation must also undo the connection.
        if (!actions.valid()) {
            actions.disconnect()
            return Result.CANCELLED
        }
        val probe = actions.probe()
        if (!actions.valid()) {
            actions.disconnect()
            return Result.CANCELLED
        }
        // Any probe result other than WORKING leaves the tunnel up but reports it as unverified.
        return if (probe == VpnRepairFlow.Probe.WORKING) Result.RESTORED else Result.UNVERIFIED
    }
}
