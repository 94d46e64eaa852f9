package ge.devtool.app.storage

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** One JSON file [fileName] in [dir], holding a [T]; [default] stands in while the file is missing. */
class ConfigStore<T>(
    fileName: String,
    private val serializer: KSerializer<T>,
    private val default: T,
    dir: File,
) {
    private val file = File(dir, fileName)

    /**
     * A malformed file throws; only a missing one yields the default.
     */
    fun load(): T = if (file.isFile) json.decodeFromString(serializer, file.readText()) else default

    // An IOException is left to the caller, which knows whether a lost write matters.
    fun save(value: T) {
        AtomicFiles.writeText(file, json.encodeToString(serializer, value))
    }

    private companion object {
        /**
         * Extra fields in the file are skipped instead of failing the load.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
