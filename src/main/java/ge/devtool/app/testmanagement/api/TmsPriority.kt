package ge.devtool.app.testmanagement.api

/** A priority as the TMS reports it. */
data class TmsPriority(val id: Long, val name: String)
