package ge.devtool.app.testmanagement.history

import ge.devtool.app.model.CaseKeys
import ge.devtool.app.testmanagement.api.ExecutionQuery
import ge.devtool.app.testmanagement.api.TestManagementClient
import ge.devtool.app.testmanagement.api.TmsExecutionRecord
import ge.devtool.app.testmanagement.api.TmsFailure

/**
 * Case history: the latest executions of one case, mapped from opaque TMS ids
 * (status → name + color from the status dictionary; cycle → key; environment →
 * environment name) into display form. Two recency sources merged: the first page plus a tail
 * fetched from the end of the list (see [loadExecutions]).
 */
class CaseHistory(private val client: TestManagementClient) {

    /**
     * Latest [limit] executions of [caseKey], newest first (by endedAt, falling back to id,
     * descending). Executions without endedAt sort last. Maps statuses via the
     * status-dictionary lookup, cycles via [TestManagementClient.getCycle], environments via the
     * environment dictionary.
     */
    fun recent(caseKey: String, limit: Int = 5): List<CaseExecution> {
        val executions = loadExecutions(caseKey, limit)
        // With no executions, the status, environment and cycle lookups are all skipped.
        if (executions.isEmpty()) return emptyList()

        val projectKey = CaseKeys.projectOf(caseKey)
        // An error reading the status dictionary is not caught here, unlike environments and cycles,
        // so it fails the whole call.
        val statuses = client.listStatuses(projectKey).associateBy { it.id }
        // Environments are optional display data — tolerate an unreadable environment dictionary.
        val environments =
            if (executions.any { it.environmentId != null }) {
                runCatching { client.listEnvironments(projectKey).associate { it.id to it.name } }
                    .getOrDefault(emptyMap())
            } else {
                emptyMap()
            }
        // Resolve each distinct cycle once. A cycle that cannot be read yields a null key
        // rather than failing the whole history view.
        val cycleKeys =
            executions.mapNotNull { it.cycleId }.distinct().associateWith { id ->
                try {
                    client.getCycle(id.toString())?.key
                } catch (e: TmsFailure) {
                    null
                }
            }

        return executions.map { e ->
            val status = e.statusId?.let { statuses[it] }
            CaseExecution(
                key = e.key,
                statusName = status?.name,
                statusColor = status?.color,
                endedAtMs = e.endedAtMs,
                cycleKey = e.cycleId?.let { cycleKeys[it] },
                environment = e.environmentId?.let { environments[it] },
            )
        }
    }

    /**
     * The [limit] most recent executions, merging the first page with a tail fetched from
     * `total - limit` when more executions exist than the first page returned, deduped by id,
     * newest first.
     */
    private fun loadExecutions(caseKey: String, limit: Int): List<TmsExecutionRecord> {
        val first = client.listExecutions(ExecutionQuery(caseKey = caseKey), offset = 0, limit = 50)
        val last =
            if (!first.isLast && first.total > first.values.size) {
                client
                    .listExecutions(
                        ExecutionQuery(caseKey = caseKey),
                        offset = (first.total - limit).coerceAtLeast(first.values.size),
                        limit = limit,
                    )
                    .values
            } else {
                emptyList()
            }
        return (first.values + last)
            .distinctBy { it.id }
            .sortedWith(compareByDescending<TmsExecutionRecord> { it.endedAtMs ?: Long.MIN_VALUE } then compareByDescending { it.id })
            .take(limit)
    }

    companion object
}
