/*
 * Runs a check-then-repair sequence for the VPN through an injected Actions object and maps each
 * outcome to Russian text. The run probes an existing connection first and reconnects only if that
 * probe fails or a reconnect is forced. It then probes again and rolls back when the new
 * connection is not confirmed. current() is rechecked around every step so a superseded run stops
 * early.
 */
package ru.ixnorio.app

/** Simple Russian status for active-network repair. */
object VpnRepairFlow {
    /**
     * ROLLED_BACK means the previous configuration was restored; FAILED arises only when reconnect
     * threw and rollback then returned false.
     */
    enum class Result {
        CANCELLED, NO_NETWORK, ALREADY_WORKING, RESTORED, UNVERIFIED, ROLLED_BACK, FAILED
    }

    /**
     * NETWORK_CHANGED ends a run as UNVERIFIED with no rollback, while FAILED and UNAVAILABLE both
     * lead on to reconnect or rollback.
     */
    enum class Probe { WORKING, FAILED, UNAVAILABLE, NETWORK_CHANGED }

    interface Actions {
        fun hasNetwork(): Boolean
        fun isConnected(): Boolean
        fun prepare()
        fun reconnect()
        fun probe(): Probe
        fun rollback(): Boolean
        /**
         * These defaults keep every run current and make cancellation a no-op for implementations
         * that do not override them.
         */
        fun current(): Boolean = true
        fun cancel() {}
    }

    /**
     * Example: connected, first probe FAILED, reconnect succeeds, second probe UNAVAILABLE and
     * rollback returns true gives ROLLED_BACK; if rollback returns false the result is UNVERIFIED
     * rather than FAILED.
     */
    fun run(actions: Actions, forceReconnect: Boolean = false): Result {
        if (!actions.current()) return Result.CANCELLED
        if (!actions.hasNetwork()) return Result.NO_NETWORK
        actions.prepare()
        if (!actions.current()) return Result.CANCELLED
        if (!forceReconnect && actions.isConnected()) {
            val probe = actions.probe()
            if (!actions.current()) {
                actions.cancel(); return Result.CANCELLED
            }
            when (probe) {
                Probe.WORKING -> return Result.ALREADY_WORKING
                Probe.NETWORK_CHANGED -> return Result.UNVERIFIED
                Probe.FAILED, Probe.UNAVAILABLE -> Unit
            }
        }
        // Like the checks before it, this one returns without calling cancel(), whereas the checks
        // after a probe, reconnect or rollback call it.
        if (!actions.current()) return Result.CANCELLED
        try {
            actions.reconnect()
        } catch (_: Exception) {
            if (!actions.current()) {
                actions.cancel(); return Result.CANCELLED
            }
            val rolledBack = actions.rollback()
            if (!actions.current()) {
                actions.cancel(); return Result.CANCELLED
            }
            return if (rolledBack) Result.ROLLED_BACK else Result.FAILED
        }
        if (!actions.current()) {
            actions.cancel(); return Result.CANCELLED
        }
        val probe = actions.probe()
        if (!actions.current()) {
            actions.cancel(); return Result.CANCELLED
        }
        when (probe) {
            Probe.WORKING -> return Result.RESTORED
            Probe.NETWORK_CHANGED -> return Result.UNVERIFIED
            Probe.FAILED, Probe.UNAVAILABLE -> Unit
        }
        // Reached only when the post-reconnect probe is FAILED or UNAVAILABLE.
        val rolledBack = actions.rollback()
        if (!actions.current()) {
            actions.cancel(); return Result.CANCELLED
        }
        return if (rolledBack) Result.ROLLED_BACK else Result.UNVERIFIED
    }

    fun message(result: Result): String = when (result) {
        Result.CANCELLED -> "Проверка VPN отменена."
        Result.NO_NETWORK -> "Нет доступной сети. Включите Wi-Fi или мобильный интернет и повторите проверку."
        Result.ALREADY_WORKING -> "Проверка пройдена: интернет через VPN работает. Переподключение не потребовалось."
        Result.RESTORED -> "VPN восстановлен. Передача данных через VPN проверена."
        Result.UNVERIFIED -> "VPN включён, но интернет через него подтвердить не удалось. Проверьте сайт или обратитесь в поддержку."
        Result.ROLLED_BACK -> "Восстановление не подтвердилось. Прежняя конфигурация возвращена; доступ к интернету не подтверждён."
        Result.FAILED -> "Не удалось включить VPN. Попробуйте другую сеть или обратитесь в поддержку."
    }

    /**
     * Collapses the results into three traffic states, so ROLLED_BACK and FAILED read the same as
     * UNVERIFIED here.
     */
    fun trafficStatus(result: Result): String = when (result) {
        Result.CANCELLED -> "Проверка VPN отменена"
        Result.NO_NETWORK -> "Ожидаем интернет на телефоне"
        Result.ALREADY_WORKING, Result.RESTORED -> "Трафик через VPN проверен"
        Result.UNVERIFIED, Result.ROLLED_BACK, Result.FAILED -> "Доступ к интернету через VPN не подтверждён"
    }

    /** A working connection on unavailable/changing active network is not proof of repair. */
    fun forNetwork(result: Result, stable: Boolean): Result =
        if (!stable && result in setOf(Result.ALREADY_WORKING, Result.RESTORED)) Result.UNVERIFIED else result
}
