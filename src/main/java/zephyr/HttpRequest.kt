package zephyr

import java.net.URI
import java.time.Duration

/**
 * Headers are a list of pairs, so repeated names and their order are kept.
 */
class HttpRequest(val name: String, val uri: URI, val headers: kotlin.collections.List<Pair<kotlin.String, kotlin.String>>, val body: kotlin.String?, val timeout: Duration)
