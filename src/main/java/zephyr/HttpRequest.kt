/*
 * Carries one HTTP call; headers as ordered pairs may repeat names.
 */
package zephyr

import java.net.URI
import java.time.Duration

class HttpRequest(val method: String, val uri: URI, val headers: List<Pair<String, String>>, val body: String?, val timeout: Duration)
