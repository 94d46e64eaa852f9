package ge.devtool.app.testmanagement.importer

/** Minimal shared-unit reference used for matching. */
data class UnitRef(val id: String, val name: String)
