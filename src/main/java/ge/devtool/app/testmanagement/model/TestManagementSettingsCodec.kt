/*
 * Loads and saves the test-management settings as pretty-printed JSON in the app data folder.
 * Reading falls back to default settings when no file exists, parse failures surface as
 * IllegalArgumentException, and writes go through AtomicFiles.
 */
package ge.devtool.app.testmanagement.model

import ge.devtool.app.storage.AtomicFiles
import java.io.File
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

object TestManagementSettingsCodec {

  fun settingsFile(appData: File): File = File(appData, "test-management.json")

  fun encode(settings: TestManagementSettings): String =
    json.encodeToString(TestManagementSettings.serializer(), settings) + "\n"

  fun decode(text: String): TestManagementSettings =
    try {
      json.decodeFromString(TestManagementSettings.serializer(), text)
    } catch (error: SerializationException) {
      // Keeps only the first line of the possibly null serializer message, so the error stays
      // short.
      val detail = error.message?.lineSequence()?.firstOrNull()
      throw IllegalArgumentException("test-management.json is not valid: $detail", error)
    }

  fun read(appData: File): TestManagementSettings {
    val file = settingsFile(appData)
    return if (file.isFile) decode(file.readText()) else TestManagementSettings()
  }

  fun write(appData: File, settings: TestManagementSettings) {
    AtomicFiles.writeText(settingsFile(appData), encode(settings))
  }

  private val json = Json {
    ignoreUnknownKeys = true
    // Fields still at their default values are left out, and explicitNulls off also drops a null
    // jiraUrl.
    encodeDefaults = false
    explicitNulls = false
    prettyPrint = true
  }
}
