package zephyr

/**
 * Summary and comment are optional; active is false unless given.
 */
class HttpResponse(val id: Int, val title: String, val summary: String? = null, val comment: String? = null, val active: Boolean = false)
