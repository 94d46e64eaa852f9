package ge.devtool.app.storage

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object AtomicFiles {
    /** Writes beside [file] first, then moves over it, so a reader never sees half a file. */
    fun writeText(file: File, text: String) {
        file.absoluteFile.parentFile.mkdirs()
        val temp = File(file.absoluteFile.parentFile, "${file.name}.tmp")
        temp.writeText(text)
        // ATOMIC_MOVE fails rather than falling back to a copy, so the swap stays all-or-nothing.
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }
}
