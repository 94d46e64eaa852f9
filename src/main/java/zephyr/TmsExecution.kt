package zephyr

/** Reference to a recorded execution. */
data class TmsExecution(val reference: String)
