/*
 * Keeps a small persistent queue of repair results for later delivery, stored as one JSON array
 * string through the injected read and write functions. add stores an entry, reserve hands out the
 * first due entry for a marker and postpones it, and accepted removes an operation once it is
 * done. Every public method re-reads storage, prunes it and writes it back whole. All of them hold
 * one companion lock, so these read-modify-write cycles never interleave within the process.
 */
package ru.ixnorio.app

import org.json.JSONArray
import org.json.JSONObject

class RepairOutbox(
    private val read: () -> String?,
    private val write: (String) -> Unit,
) {
    companion object {
        /**
         * Shared by all instances, so two outboxes over the same storage cannot overwrite each
         * other's changes.
         */
        private val lock = Any()
    }

    /**
     * attempts counts past reservations, and due is the earliest time the entry may be reserved
     * again.
     */
    data class Entry(
        val marker: String,
        val operation: String,
        val device: String,
        val result: VpnRepairFlow.Result,
        val duration: Long,
        val version: String,
        val created: Long,
        val attempts: Int = 0,
        val due: Long = 0,
    )

    // Reads at most 10 stored entries, skipping malformed ones and those with out-of-range fields.
    private fun rows(): MutableList<Entry> = runCatching {
        /**
         * Missing storage reads as an empty array, and text that is not an array falls to the
         * outer getOrDefault as an empty list.
         */
        val array = JSONArray(read() ?: "[]")
        buildList {
            for (index in 0 until minOf(array.length(), 10)) {
                // Each row is parsed in its own runCatching, so a missing key or an unknown result
                // name drops only that row.
                runCatching {
                    val json = array.getJSONObject(index)
                    Entry(
                        json.getString("marker"),
                        json.getString("operation"),
                        json.getString("device"),
                        VpnRepairFlow.Result.valueOf(json.getString("result")),
                        json.getLong("duration"),
                        json.getString("version"),
                        json.getLong("created"),
                        json.getInt("attempts"),
                        json.getLong("due"),
                    )
                }.getOrNull()?.let(::add)
            }
        }.filter { item ->
            item.marker.matches(Regex("[a-f0-9]{64}")) &&
                item.operation.matches(Regex("[a-f0-9-]{32,36}")) &&
                RepairDiagnostic.deviceAllowed(item.device) &&
                item.duration in 0..300_000 &&
                item.version.matches(Regex("\\d{1,3}(\\.\\d{1,3}){1,2}")) &&
                item.attempts in 0..3
        }.toMutableList()
    }.getOrDefault(mutableListOf())

    /**
     * Uses the same keys rows() reads and replaces the whole stored array.
     */
    private fun save(rows: List<Entry>) = write(JSONArray().apply {
        rows.forEach {
            put(
                JSONObject()
                    .put("marker", it.marker)
                    .put("operation", it.operation)
                    .put("device", it.device)
                    .put("result", it.result.name)
                    .put("duration", it.duration)
                    .put("version", it.version)
                    .put("created", it.created)
                    .put("attempts", it.attempts)
                    .put("due", it.due),
            )
        }
    }.toString())

    // An entry stays usable for one day and for fewer than 3 attempts.
    private fun valid(r: Entry, marker: String, now: Long) =
        r.marker == marker && now - r.created in 0..86_400_000 && r.attempts < 3

    fun add(entry: Entry) = synchronized(lock) {
        // The new entry's created time serves as now, which purges rows for other markers, rows
        // over a day old and rows with 3 attempts. Dropping the same operation makes re-adding
        // replace rather than duplicate, and takeLast(10) keeps the newest, so 10 kept rows plus
        // one new entry lose the oldest.
        val rows = rows().filter { valid(it, entry.marker, entry.created) && it.operation != entry.operation }
        save((rows + entry).takeLast(10))
    }

    fun reserve(marker: String, now: Long, operation: String? = null): Entry? = synchronized(lock) {
        // Saving even when nothing is due still persists the pruning.
        val rows = rows().filter { valid(it, marker, now) }.toMutableList()
        // Stored order is kept, so the earliest-added due row wins, and an operation narrows the
        // search to that one row.
        val index = rows.indexOfFirst { it.due <= now && (operation == null || it.operation == operation) }
        if (index < 0) {
            save(rows)
            null
        } else {
            val item = rows[index]
            // Reserving at now=1000 stores attempts 1 and due 61000 but returns the unchanged
            // item; after a third reservation valid rejects the row.
            rows[index] = item.copy(attempts = item.attempts + 1, due = now + 60_000)
            save(rows)
            item
        }
    }

    fun accepted(operation: String) = synchronized(lock) {
        // Removes matches regardless of marker or age, though rows() also drops malformed rows on
        // the way.
        save(rows().filterNot { it.operation == operation })
    }
}
