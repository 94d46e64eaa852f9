package zephyr

/** An execution environment. */
data class TmsEnvironment(val id: Long, val name: String)
