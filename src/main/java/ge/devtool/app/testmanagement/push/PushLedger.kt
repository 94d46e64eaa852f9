package ge.devtool.app.testmanagement.push

import ge.devtool.app.storage.ConfigStore
import java.io.File
import kotlinx.serialization.Serializable

/**
 * Remembers which execution each case of a run got, in which cycle, so a run pushed again does
 * not create its executions twice. Persists the entries to [file] when one is given.
 */
class PushLedger(file: File? = null) {
    @Serializable
    data class Entry(val runId: String, val caseKey: String, val cycleKey: String, val remoteId: String)

    @Serializable
    internal data class Entries(val entries: List<Entry> = emptyList())

    /**
     * Without a file the ledger lives in memory only and is empty on every start.
     */
    private val store: ConfigStore<Entries>? = file?.let {
        ConfigStore(it.name, Entries.serializer(), Entries(), it.absoluteFile.parentFile)
    }
    /**
     * Read once here; later changes to the file by anyone else are not seen.
     */
    private val entries = store?.load()?.entries.orEmpty().toMutableList()
    private val pushLock = Any()

    /** Runs [block] while no other push through this ledger runs. */
    fun <T> runExclusive(block: () -> T): T = synchronized(pushLock) { block() }

    /** The execution recorded for [caseKey] in [runId], whatever its cycle. */
    @Synchronized
    fun lookup(runId: String, caseKey: String): String? =
        entries.lastOrNull { it.runId == runId && it.caseKey == caseKey }?.remoteId

    /**
     * Unlike lookup, the cycle must match too; another cycle finds nothing.
     */
    @Synchronized
    fun remoteIdFor(runId: String, caseKey: String, cycleKey: String): String? =
        entries.lastOrNull { it.runId == runId && it.caseKey == caseKey && it.cycleKey == cycleKey }?.remoteId

    /** Records and persists the execution; an IOException from the store reaches the caller. */
    @Synchronized
    fun recordRemoteId(runId: String, caseKey: String, cycleKey: String, remoteId: String) {
        // Replacing keeps one entry per run, case and cycle.
        entries.removeAll { it.runId == runId && it.caseKey == caseKey && it.cycleKey == cycleKey }
        entries += Entry(runId, caseKey, cycleKey, remoteId)
        // If saving throws, memory already holds the entry.
        store?.save(Entries(entries.toList()))
    }
}
