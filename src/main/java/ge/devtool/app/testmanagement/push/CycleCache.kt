/*
 * Keeps an in-memory map of cycle entries keyed by project and name, mirrored to a ConfigStore
 * when a file is given. The constructor and reload fill the map from the store, put and remove
 * rewrite the whole list after each change, and public methods synchronize on the instance.
 */
package ge.devtool.app.testmanagement.push

import ge.devtool.app.storage.ConfigStore
import java.io.File
import kotlinx.serialization.Serializable

/**
 * Remembers the cycle a run's results were pushed into, keyed by project + name, and persists the
 * entries to [file] when one is given. `reload()` re-reads the entries from the store.
 */
class CycleCache(file: File? = null) {
    @Serializable
    data class Entry(val project: String, val name: String, val cycleKey: String, val sinceMs: Long)

    @Serializable
    internal data class Entries(val entries: List<Entry> = emptyList())

    /**
     * Without a file, this stays null and the cache lives only in memory.
     */
    private val store: ConfigStore<Entries>? = file?.let {
        ConfigStore(it.name, Entries.serializer(), Entries(), it.absoluteFile.parentFile)
    }
    private val entries = mutableMapOf<String, Entry>()

    init {
        store?.load()?.entries?.forEach { entries[key(it.project, it.name)] = it }
    }

    @Synchronized
    fun reload() {
        // With no store, this returns before clearing, so in-memory entries survive.
        val loaded = store?.load() ?: return
        entries.clear()
        loaded.entries.forEach { entries[key(it.project, it.name)] = it }
    }

    @Synchronized
    fun find(project: String, name: String): Entry? = entries[key(project, name)]

    @Synchronized
    fun put(project: String, name: String, cycleKey: String, sinceMs: Long) {
        entries[key(project, name)] = Entry(project, name, cycleKey, sinceMs)
        save()
    }

    @Synchronized
    fun remove(project: String, name: String) {
        // Saves only when an entry was actually present.
        if (entries.remove(key(project, name)) != null) save()
    }

    private fun save() {
        store?.save(Entries(entries.values.toList()))
    }

    /**
     * The NUL separator keeps project "a" with name "bc" distinct from project "ab" with name "c".
     */
    private fun key(project: String, name: String) = "$project\u0000$name"
}
