/*
 * Runs one automatic VPN recovery pass through an Actions implementation and reports how it ended
 * as a Result. Connectivity is probed twice with settle in between, and only a probe that is
 * neither working, unavailable nor network-changed leads on. The repair then takes an attempt,
 * prepares, stops and starts the VPN, and probes once more. current() is rechecked between steps,
 * so a pass that stops being current ends as CANCELLED, and after start has been tried the VPN is
 * stopped again.
 */
package ru.ixnorio.app

object AutoRecoveryFlow {
    enum class Result {
        CANCELLED,
        NO_NETWORK,
        HEALTHY,
        UNVERIFIED,
        LIMITED,
        RESTORED,
        ROLLED_BACK,
        FAILED
    }

    interface Actions {
        fun current(): Boolean
        fun network(): Boolean
        fun probe(): VpnRepairFlow.Probe
        fun settle()
        fun acquireAttempt(): Boolean
        fun prepare()
        fun stop()
        fun start()
        fun rollback(): Boolean
    }

    /**
     * Цикл автовосстановления: две проверки связи, затем, если есть попытка,
     * перезапуск VPN. При ошибке запуска выполняется rollback.
     */
    fun run(actions: Actions): Result {
        if (!actions.current()) return Result.CANCELLED
        if (!actions.network()) return Result.NO_NETWORK
        // A working probe ends the pass, but cancellation is still checked first. An unavailable
        // probe or a changed network gives no verdict, so no restart is attempted.
        when (actions.probe()) {
            VpnRepairFlow.Probe.WORKING -> return if (actions.current()) {
                Result.HEALTHY
            } else {
                Result.CANCELLED
            }
            VpnRepairFlow.Probe.UNAVAILABLE,
            VpnRepairFlow.Probe.NETWORK_CHANGED -> return Result.UNVERIFIED
            else -> Unit
        }
        actions.settle()
        if (!actions.current()) return Result.CANCELLED
        if (!actions.network()) return Result.NO_NETWORK
        when (actions.probe()) {
            VpnRepairFlow.Probe.WORKING -> return if (actions.current()) {
                Result.HEALTHY
            } else {
                Result.CANCELLED
            }
            VpnRepairFlow.Probe.UNAVAILABLE,
            VpnRepairFlow.Probe.NETWORK_CHANGED -> return Result.UNVERIFIED
            else -> Unit
        }
        if (!actions.current()) return Result.CANCELLED
        if (!actions.acquireAttempt()) return Result.LIMITED
        actions.prepare()
        if (!actions.current()) return Result.CANCELLED
        actions.stop()
        if (!actions.current()) return Result.CANCELLED
        try {
            actions.start()
        } catch (_: Exception) {
            if (!actions.current()) {
                actions.stop()
                return Result.CANCELLED
            }
            return if (actions.rollback()) Result.ROLLED_BACK else Result.FAILED
        }
        if (!actions.current()) {
            actions.stop()
            return Result.CANCELLED
        }
        val probe = actions.probe()
        if (!actions.current()) {
            actions.stop()
            return Result.CANCELLED
        }
        return if (probe == VpnRepairFlow.Probe.WORKING) Result.RESTORED
        else Result.UNVERIFIED
    }
}
