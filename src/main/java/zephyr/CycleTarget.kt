package zephyr

/** Cycle target identity of a run. */
data class CycleTarget(val project: String, val module: String?)
