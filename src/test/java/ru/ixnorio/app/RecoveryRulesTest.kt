/*
 * The rules that repair, pause and recovery rest on: the three flows, RecoveryBudget,
 * RecoverySchedule, NetworkProof, VpnPauseTicket and RepairOutbox.
 */
package ru.ixnorio.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RecoveryRulesTest {
    /**
     * A fake that serves as the Actions of all three flows at once. probe() hands out the queued
     * results in order. log records each side-effecting call by name, so a test can check the
     * order of steps. currentFor counts how many more times current() or valid() answer true.
     * failReconnect makes both reconnect() and start() throw after logging, and rollsBack is what
     * rollback() reports.
     */
    private class Steps(
        val probes: MutableList<VpnRepairFlow.Probe>,
        val failReconnect: Boolean = false,
        val rollsBack: Boolean = true,
        var currentFor: Int = Int.MAX_VALUE,
    ) : VpnRepairFlow.Actions, AutoRecoveryFlow.Actions, PauseResumeFlow.Actions {
        val log = mutableListOf<String>()
        /**
         * The post-decrement compares the old count, so currentFor = 2 answers true, true, then
         * false from the third call on; the default Int.MAX_VALUE keeps it true for any test.
         */
        override fun current() = currentFor-- > 0
        override fun hasNetwork() = true
        override fun network() = true
        override fun isConnected() = true
        /**
         * Shares the countdown with current(), so calls to either one use up the same supply of
         * true answers.
         */
        override fun valid() = current()
        override fun permitted() = true
        override fun prepare() { log += "prepare" }
        /**
         * error() throws IllegalStateException, and the name is logged first, so the log shows the
         * attempt even when it fails.
         */
        override fun reconnect() { log += "reconnect"; if (failReconnect) error("down") }
        override fun start() { log += "start"; if (failReconnect) error("down") }
        override fun connect() { log += "connect" }
        override fun stop() { log += "stop" }
        override fun disconnect() { log += "disconnect" }
        override fun cancel() { log += "cancel" }
        override fun settle() = Unit
        override fun acquireAttempt() = true
        /**
         * removeAt(0) on an empty list throws, so each queued list also caps how many probes a
         * flow may make in that case.
         */
        override fun probe() = probes.removeAt(0)
        override fun rollback(): Boolean { log += "rollback"; return rollsBack }
    }

    private val working = VpnRepairFlow.Probe.WORKING
    private val failed = VpnRepairFlow.Probe.FAILED

    /**
     * Each case is a probe sequence. One WORKING needs no reconnect, and FAILED then WORKING is
     * restored. Two FAILED end ROLLED_BACK when rollback() succeeds and UNVERIFIED when it reports
     * false. A throwing reconnect with no rollback is FAILED after one probe. NETWORK_CHANGED
     * alone is UNVERIFIED.
     */
    @Test fun repairReconnectsOnlyWhenTheProbeFailsAndRollsBackWhenTheNewOneFails() {
        assertEquals(VpnRepairFlow.Result.ALREADY_WORKING, VpnRepairFlow.run(Steps(mutableListOf(working))))
        assertEquals(VpnRepairFlow.Result.RESTORED, VpnRepairFlow.run(Steps(mutableListOf(failed, working))))
        assertEquals(VpnRepairFlow.Result.ROLLED_BACK, VpnRepairFlow.run(Steps(mutableListOf(failed, failed))))
        assertEquals(VpnRepairFlow.Result.UNVERIFIED, VpnRepairFlow.run(Steps(mutableListOf(failed, failed), rollsBack = false)))
        assertEquals(VpnRepairFlow.Result.FAILED, VpnRepairFlow.run(Steps(mutableListOf(failed), failReconnect = true, rollsBack = false)))
        assertEquals(VpnRepairFlow.Result.UNVERIFIED, VpnRepairFlow.run(Steps(mutableListOf(VpnRepairFlow.Probe.NETWORK_CHANGED))))
        // current() turns false on its third call, and the expected log is only prepare then
        // cancel, so the flow gives up before any reconnect.
        val stale = Steps(mutableListOf(working), currentFor = 2)
        assertEquals(VpnRepairFlow.Result.CANCELLED, VpnRepairFlow.run(stale))
        assertEquals(listOf("prepare", "cancel"), stale.log)
        // forNetwork turns RESTORED into UNVERIFIED on an unstable network but leaves FAILED as it
        // is.
        assertEquals(VpnRepairFlow.Result.UNVERIFIED, VpnRepairFlow.forNetwork(VpnRepairFlow.Result.RESTORED, stable = false))
        assertEquals(VpnRepairFlow.Result.FAILED, VpnRepairFlow.forNetwork(VpnRepairFlow.Result.FAILED, stable = false))
        assertTrue(RepairDiagnostic.needsHelp(VpnRepairFlow.Result.ROLLED_BACK))
        assertFalse(RepairDiagnostic.needsHelp(VpnRepairFlow.Result.RESTORED))
        // The same ticket text in lowercase is refused, so the accepted form is case-sensitive.
        assertEquals("Q-0123456789AB", RepairDiagnostic.ticket("Q-0123456789AB"))
        assertNull(RepairDiagnostic.ticket("Q-0123456789ab"))
        // The raw span from 0 to 400_000 is 400_000, yet 300_000 is expected.
        assertEquals(300_000, RepairDiagnostic.duration(0, 400_000))
    }

    /**
     * One FAILED probe alone never restarts: FAILED then WORKING is HEALTHY, and only a second
     * FAILED leads to the logged stop and start.
     */
    @Test fun autoRecoveryProbesTwiceBeforeOneRestart() {
        assertEquals(AutoRecoveryFlow.Result.HEALTHY, AutoRecoveryFlow.run(Steps(mutableListOf(failed, working))))
        val restart = Steps(mutableListOf(failed, failed, working))
        assertEquals(AutoRecoveryFlow.Result.RESTORED, AutoRecoveryFlow.run(restart))
        assertEquals(listOf("prepare", "stop", "start"), restart.log)
        assertEquals(AutoRecoveryFlow.Result.UNVERIFIED, AutoRecoveryFlow.run(Steps(mutableListOf(VpnRepairFlow.Probe.UNAVAILABLE))))
        // start() throws here and rollback() succeeds by default, which gives ROLLED_BACK.
        assertEquals(AutoRecoveryFlow.Result.ROLLED_BACK, AutoRecoveryFlow.run(Steps(mutableListOf(failed, failed), failReconnect = true)))
        // Kotlin class delegation forwards every other member to a fresh Steps, so only the budget
        // answer changes, and the flow reports LIMITED instead of restarting.
        assertEquals(AutoRecoveryFlow.Result.LIMITED, AutoRecoveryFlow.run(object : AutoRecoveryFlow.Actions by Steps(mutableListOf(failed, failed)) {
            override fun acquireAttempt() = false
        }))
    }

    /**
     * Unlike repair, a single FAILED probe after resuming yields UNVERIFIED with no rollback step.
     */
    @Test fun resumingAfterAPauseUndoesAConnectionThatWentStale() {
        assertEquals(PauseResumeFlow.Result.RESTORED, PauseResumeFlow.run(Steps(mutableListOf(working))))
        assertEquals(PauseResumeFlow.Result.UNVERIFIED, PauseResumeFlow.run(Steps(mutableListOf(failed))))
        // With current() false on its third call, the connection already made is undone by
        // disconnect and the result is CANCELLED.
        val stale = Steps(mutableListOf(working), currentFor = 2)
        assertEquals(PauseResumeFlow.Result.CANCELLED, PauseResumeFlow.run(stale))
        assertEquals(listOf("prepare", "connect", "disconnect"), stale.log)
    }

    /**
     * 59_999 comes less than a minute after the grant at 0 and is refused, while 120_000 and
     * 240_000 pass. 400_000 is refused although it is 160_000 after the last grant, so more than
     * spacing limits grants over a longer stretch. By 900_000 a grant is possible again.
     */
    @Test fun theBudgetAndTheScheduleSpaceAttempts() {
        val budget = RecoveryBudget()
        assertTrue(budget.acquire(0))
        assertFalse(budget.acquire(59_999))
        assertTrue(budget.acquire(120_000))
        assertTrue(budget.acquire(240_000))
        assertFalse(budget.acquire(400_000))
        assertTrue(budget.acquire(900_000))
        // With the flag true the delay is 1_000 even when the second argument is zero, and a first
        // argument of zero gives no delay.
        assertEquals(10_000, RecoverySchedule.delay(100_000, 80_000, false))
        assertEquals(1_000, RecoverySchedule.delay(100_000, 0, true))
        assertEquals(0, RecoverySchedule.delay(0, 5_000, false))
        // All four flags are true in both calls, so the string alone decides: "local_abc" is
        // refused and 32 letters are allowed.
        assertFalse(RecoverySchedule.periodicAllowed(true, true, true, true, "local_abc"))
        assertTrue(RecoverySchedule.periodicAllowed(true, true, true, true, "a".repeat(32)))
    }

    /**
     * changed() voids snapshots taken before it. publish() with the old snapshot returns false
     * without running its block, while a fresh snapshot runs it, so the counter ends at 1.
     */
    @Test fun aNetworkChangeVoidsEarlierSnapshots() {
        val proof = NetworkProof()
        val before = proof.snapshot()
        var published = 0
        proof.changed { }
        assertFalse(proof.publish(before) { published++ })
        assertTrue(proof.publish(proof.snapshot()) { published++ })
        assertEquals(1, published)
    }

    @Test fun aPauseTicketHoldsForItsSessionBootAndWindow() {
        val session = "a".repeat(64)
        // The fourth argument 1_000 and the deadline 301_000 span 300_000, for boot 3.
        val ticket = VpnPauseTicket("id", "device", session, 1_000, 301_000, 3)
        // 421_000 is exactly 120_000 past the deadline and is still accepted; one millisecond
        // later it is not.
        assertTrue(ticket.valid(421_000, 3, session))
        assertFalse(ticket.valid(421_001, 3, session))
        // A different boot, a null session, a boot of -1 and a deadline that stretches the span to
        // 301_000 each void the ticket.
        assertFalse(ticket.valid(2_000, 4, session))
        assertFalse(ticket.valid(2_000, 3, null))
        assertFalse(ticket.copy(boot = -1).valid(2_000, -1, session))
        assertFalse(ticket.copy(deadline = 302_000).valid(2_000, 3, session))
        // remaining counts down to the deadline: 301_000 − 241_000 = 60_000. Past the deadline it
        // stays at 0 rather than going negative.
        assertEquals(60_000, ticket.remaining(241_000))
        assertEquals(0, ticket.remaining(350_000))
    }

    @Test fun theOutboxKeepsTheAppsVersionAndRetriesAFailedReport() {
        var stored: String? = null
        // The outbox keeps its state as one string, read and written through the two lambdas, here
        // a local variable.
        val outbox = RepairOutbox({ stored }, { stored = it })
        val marker = "b".repeat(64)
        val entry = RepairOutbox.Entry(marker, "c".repeat(32), "d".repeat(32), VpnRepairFlow.Result.RESTORED, 10, BuildConfig.VERSION_NAME, 1_000)
        outbox.add(entry)
        // The first reservation returns the entry unchanged. A second one a second later returns
        // null, because the entry is held until it falls due again.
        assertEquals(entry, outbox.reserve(marker, 2_000))
        assertNull(outbox.reserve(marker, 3_000))
        // Each reservation moves due 60_000 ahead and counts one attempt: 2_000 to 62_000, then
        // 62_000 to 122_000. At 182_000, after three reservations, nothing more is handed out.
        assertEquals(entry.copy(attempts = 1, due = 62_000), outbox.reserve(marker, 62_000))
        assertEquals(entry.copy(attempts = 2, due = 122_000), outbox.reserve(marker, 122_000))
        assertNull(outbox.reserve(marker, 182_000))
        outbox.add(entry.copy(created = 200_000))
        // An entry is only handed out for its own marker.
        assertNull(outbox.reserve("e".repeat(64), 200_000))
        outbox.add(entry.copy(created = 300_000, operation = "f".repeat(32)))
        // accepted() with the entry's operation leaves nothing to reserve.
        outbox.accepted("f".repeat(32))
        assertNull(outbox.reserve(marker, 300_000))
        // An entry recorded under a version other than BuildConfig.VERSION_NAME is not handed out.
        outbox.add(entry.copy(created = 400_000, version = "1.2.3.4"))
        assertNull(outbox.reserve(marker, 400_000))
    }
}
