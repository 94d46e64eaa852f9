/*
 * Implements the test-management client over the Zephyr Scale Tests API. Each method builds a
 * relative path and query pairs and sends them through the shared client. The JSON reply is
 * decoded with `json`, and the Zephyr DTOs are mapped onto the Tms* types. List methods go through
 * getAllPages, which calls getPage with a growing startAt until a last or empty page appears or
 * MAX_PAGES is reached. listCases and listExecutions hand a single caller-chosen page back
 * instead. Create methods encode a request DTO, POST it through postCreate and read back only the
 * new key or id.
 */
package zephyr

import ge.devtool.app.model.CaseKeys
import ge.devtool.app.testmanagement.api.ExecutionQuery
import ge.devtool.app.testmanagement.api.TestManagementClient
import ge.devtool.app.testmanagement.api.TmsCase
import ge.devtool.app.testmanagement.api.TmsCycle
import ge.devtool.app.testmanagement.api.TmsExecutionRecord
import ge.devtool.app.testmanagement.api.TmsFailure
import ge.devtool.app.testmanagement.api.TmsFolder
import ge.devtool.app.testmanagement.api.TmsPage
import ge.devtool.app.testmanagement.api.TmsPlan
import ge.devtool.app.testmanagement.api.TmsPriority
import ge.devtool.app.testmanagement.api.TmsProject
import ge.devtool.app.testmanagement.api.TmsStatus
import ge.devtool.app.testmanagement.api.TmsStep
import kotlinx.serialization.KSerializer
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * The Tests API–backed [TestManagementClient] of the Zephyr Scale integration, built on the
 * shared [ZephyrClient].
 *
 * All paths are relative to the Tests API base, e.g. `/testcases/{key}`. Key segments in
 * paths are percent-encoded.
 */
internal class ZephyrTestManagementClient(private val client: ZephyrClient) : TestManagementClient {

    /**
     * Disabled projects are dropped after all pages are fetched, so the result can be shorter than
     * the server's total.
     */
    override fun listProjects(): List<TmsProject> =
        getAllPages("/projects", emptyList(), ZProject.serializer())
            .filter { it.enabled }
            .map { TmsProject(id = it.id, key = it.key) }

    /**
     * Same endpoint as listCaseStatuses, told apart only by statusType. Only execution statuses
     * carry a colour.
     */
    override fun listStatuses(projectKey: String): List<TmsStatus> =
        getAllPages(
            "/statuses",
            listOf("projectKey" to projectKey, "statusType" to "TEST_EXECUTION"),
            ZStatus.serializer(),
        ).map { TmsStatus(id = it.id, name = it.name, archived = it.archived, color = it.color) }

    override fun listCaseStatuses(projectKey: String): List<TmsStatus> =
        getAllPages(
            "/statuses",
            listOf("projectKey" to projectKey, "statusType" to "TEST_CASE"),
            ZStatus.serializer(),
        ).map { TmsStatus(id = it.id, name = it.name, archived = it.archived) }

    override fun listPriorities(projectKey: String): List<TmsPriority> =
        getAllPages("/priorities", listOf("projectKey" to projectKey), ZPriority.serializer())
            .map { TmsPriority(id = it.id, name = it.name) }

    override fun listEnvironments(projectKey: String): List<TmsEnvironment> =
        getAllPages("/environments", listOf("projectKey" to projectKey), ZEnvironment.serializer())
            .map { TmsEnvironment(id = it.id, name = it.name) }

    /**
     * Only TEST_CASE folders are listed. projectId stays null when the DTO has no project.
     */
    override fun listFolders(projectKey: String): List<TmsFolder> =
        getAllPages(
            "/folders",
            listOf("projectKey" to projectKey, "folderType" to "TEST_CASE"),
            FolderDto.serializer(),
        ).map { TmsFolder(id = it.id, name = it.name, parentId = it.parentId, projectId = it.project?.id) }

    override fun getFolder(folderId: Long): TmsFolder {
        // folderId is a Long, so the path needs no encoding, unlike the key-based lookups below.
        val dto = json.decodeFromString(FolderDto.serializer(), client.get("/folders/$folderId"))
        return TmsFolder(id = dto.id, name = dto.name, parentId = dto.parentId, projectId = dto.project?.id)
    }

    override fun listCases(projectKey: String, folderId: Long?, offset: Int, limit: Int): TmsPage<TmsCase> {
        // offset and limit go to the server unchanged. folderId is passed even when null, the same
        // as the other optional query pairs in this class.
        val page = getPage(
            "/testcases",
            listOf(
                "projectKey" to projectKey,
                "folderId" to folderId,
                "startAt" to offset,
                "maxResults" to limit,
            ),
            ZTestCase.serializer(),
        )
        return TmsPage(
            values = page.values.map { it.toTmsCase(projectKey) },
            startAt = page.startAt,
            total = page.total,
            isLast = page.isLast,
        )
    }

    override fun getCase(caseKey: String): TmsCase {
        val dto = json.decodeFromString(ZTestCase.serializer(), client.get("/testcases/${caseKey.urlEncoded()}"))
        // The project key parsed from the case key is only used when the response carries no
        // project.
        return dto.toTmsCase(fallbackProject = CaseKeys.projectOf(dto.key))
    }

    override fun getCaseSteps(caseKey: String): List<TmsStep> {
        // Steps that are neither a call nor inline content map to null and are dropped here. If
        // every step is dropped, the script fallback applies.
        val steps = getAllPages("/testcases/${caseKey.urlEncoded()}/teststeps", emptyList(), ZTestStep.serializer())
            .mapNotNull { it.toTmsStep() }
        // Without steps, the case's content is taken from its plain-text test script.
        return steps.ifEmpty { getScriptSteps(caseKey) }
    }

    override fun getPlan(key: String): TmsPlan {
        val dto = json.decodeFromString(ZTestPlan.serializer(), client.get("/testplans/${key.urlEncoded()}"))
        // Each link contributes testCycleId, or else its id. distinct keeps the first occurrence,
        // so link order is preserved.
        return TmsPlan(
            key = dto.key,
            name = dto.name,
            cycleIds = dto.links?.testCycles.orEmpty().mapNotNull { it.testCycleId ?: it.id }.distinct(),
        )
    }

    override fun listCycles(projectKey: String, maxPages: Int): List<TmsCycle> {
        // Without a reported total the pages are walked, keeping the last maxPages of them; with a
        // total above one page, the last maxPages pages are requested directly by offset.
        val first = getPage("/testcycles", cycleQuery(projectKey, 0), ZTestCycle.serializer())
        // Branches are checked in order, so an empty or last first page wins even when a total is
        // reported.
        val dtos = when {
            first.isLast || first.values.isEmpty() -> first.values
            // A non-positive total is treated as "not reported", so pages are walked one by one.
            first.total <= 0 -> fetchCyclePages(projectKey, first, maxPages)
            // The first page already holds every cycle, so no more requests are made.
            first.total <= CYCLE_PAGE_SIZE -> first.values
            else -> (1..maxPages)
                .map { (first.total - it * CYCLE_PAGE_SIZE).coerceAtLeast(0) }
                .distinct()
                .sorted()
                .flatMap { startAt ->
                    getPage("/testcycles", cycleQuery(projectKey, startAt), ZTestCycle.serializer()).values
                }
        }
        // Removes cycles that appear twice because of overlapping offset pages. The first
        // occurrence of each key is kept.
        return dtos.asSequence().distinctBy { it.key }.map { it.toTmsCycle() }.toList()
    }

    /** Walks the cycle pages from [first] on, keeping only the values of the last [maxPages] pages. */
    private fun fetchCyclePages(projectKey: String, first: ZPage<ZTestCycle>, maxPages: Int): List<ZTestCycle> {
        // Sliding window of page contents. Older pages are discarded once more than maxPages are
        // held.
        val tail = ArrayDeque<List<ZTestCycle>>()
        var page = first
        var fetched = 1
        while (true) {
            tail.addLast(page.values)
            // With maxPages 0 the only page is removed right away, so the walk returns an empty
            // list.
            if (tail.size > maxPages) tail.removeFirst()
            // fetched includes the first page passed in, so at most MAX_PAGES pages are ever held
            // or requested in total.
            if (page.isLast || page.values.isEmpty() || fetched >= MAX_PAGES) return tail.flatten()
            // The next offset advances by the number of values actually returned, so a server that
            // sends fewer than maxResults still gets contiguous requests.
            page = getPage("/testcycles", cycleQuery(projectKey, page.startAt + page.values.size), ZTestCycle.serializer())
            fetched++
        }
    }

    private fun cycleQuery(projectKey: String, startAt: Int): List<Pair<String, Any?>> =
        listOf("projectKey" to projectKey, "startAt" to startAt, "maxResults" to CYCLE_PAGE_SIZE)

    override fun getCycle(key: String): TmsCycle =
        json.decodeFromString(ZTestCycle.serializer(), client.get("/testcycles/${key.urlEncoded()}"))
            .toTmsCycle()

    override fun listExecutions(
        query: ExecutionQuery,
        offset: Int,
        limit: Int,
    ): TmsPage<TmsExecutionRecord> {
        // onlyLast becomes true or null, not false, so it is sent the same way as the unset case
        // and cycle filters.
        val page = getPage("/testexecutions", listOf(
            "testCase" to query.caseKey,
            "testCycle" to query.cycleKey,
            "onlyLastExecutions" to if (query.onlyLast) true else null,
            "startAt" to offset,
            "maxResults" to limit,
        ), ZTestExecution.serializer())
        return TmsPage(
            values = page.values.map { dto ->
                // The executions listing links its case (.../testcases/PIPELINES-T645), so the case key
                // is taken from that link, else from the query's case filter.
                val resolvedCase = dto.testCase?.self.toCaseKey()
                    ?: query.caseKey
                // endedAtMs is null both when the date is missing and when it does not parse as an
                // ISO-8601 instant.
                TmsExecutionRecord(
                    id = dto.id,
                    key = dto.key,
                    caseKey = resolvedCase,
                    cycleId = dto.testCycle?.id,
                    endedAtMs = dto.actualEndDate?.parseInstant(),
                    environmentId = dto.environment?.id,
                    statusId = dto.testExecutionStatus?.id,
                )
            },
            startAt = page.startAt,
            total = page.total,
            isLast = page.isLast,
        )
    }

    override fun createCycle(request: CycleCreate): TmsCycle {
        // plannedStartMs is sent truncated to whole seconds.
        val body = json.encodeToString(
            ZNewCycle.serializer(),
            ZNewCycle(
                projectKey = request.projectKey,
                name = request.name,
                description = request.description,
                plannedStartDate = request.plannedStartMs.formatInstant(),
                folderId = request.folderId,
            ),
        )
        val created = postCreate("/testcycles", body)
        // Apart from the key, the returned cycle is built from the request. Its plannedStartMs
        // therefore keeps the untruncated milliseconds.
        return TmsCycle(
            key = created.key ?: throw TmsFailure.Unexpected("Zephyr created a cycle but returned no key"),
            name = request.name,
            plannedStartMs = request.plannedStartMs,
        )
    }

    override fun createExecution(request: ExecutionCreate): TmsExecution {
        val body = json.encodeToString(
            ZNewExecution.serializer(),
            ZNewExecution(
                projectKey = request.projectKey,
                testCaseKey = request.caseKey,
                testCycleKey = request.cycleKey,
                statusName = request.statusName,
                environmentName = request.environmentName,
                actualEndDate = request.endedAtMs.formatInstant(),
                executionTime = request.durationMs,
                comment = request.comment,
            ),
        )
        val created = postCreate("/testexecutions", body)
        // The key is preferred. A numeric id is the fallback, turned into text, and having neither
        // is an error.
        return TmsExecution(reference = created.key ?: created.id?.toString()
            ?: throw TmsFailure.Unexpected("Zephyr created an execution but returned no id"))
    }

    /** Splits a test script (plain text) into its non-blank lines, each a step with only an action. */
    private fun getScriptSteps(key: String): List<TmsStep> {
        // A missing script (NotFound) yields empty text and so no steps. Any other failure
        // propagates to the caller.
        val text = try {
            json.decodeFromString(ZTestScript.serializer(), client.get("/testcases/${key.urlEncoded()}/testscript")).text
        } catch (e: TmsFailure.NotFound) {
            null
        }.orEmpty()
        // For example, "  Open app \n\n Log in " yields two steps, "Open app" and "Log in".
        return text.lines().map { it.trim() }.filter { it.isNotEmpty() }.map { TmsStep(description = it) }
    }

    private fun postCreate(path: String, body: String): ZCreated =
        json.decodeFromString(ZCreated.serializer(), client.post(path, body))

    /**
     * Decodes the server's page wrapper around the element serializer. startAt, total and isLast
     * come from the server as they are.
     */
    private fun <T> getPage(path: String, params: List<Pair<String, Any?>>, serializer: KSerializer<T>): ZPage<T> =
        json.decodeFromString(ZPage.serializer(serializer), client.get(path, params))

    /**
     * Walks `maxResults`-sized pages until the server reports the last one, stopping after at
     * most [MAX_PAGES] pages with whatever was collected so far.
     */
    private fun <T> getAllPages(path: String, params: List<Pair<String, Any?>>, serializer: KSerializer<T>): List<T> {
        // Worked example: 230 items are fetched at startAt 0, 100 and 200. The third page has 30
        // values and reports isLast, which ends the loop.
        val all = mutableListOf<T>()
        var startAt = 0
        repeat(MAX_PAGES) {
            // The paging pairs are appended after the caller's params. Callers here never pass
            // their own startAt or maxResults.
            val page = getPage(path, params + listOf("startAt" to startAt, "maxResults" to PAGE_SIZE), serializer)
            all += page.values
            // This is a non-local return from the inline repeat lambda, so it exits getAllPages
            // itself.
            if (page.isLast || page.values.isEmpty()) return all
            startAt += page.values.size
        }
        // Reached only when all MAX_PAGES pages were fetched without a last or empty page.
        return all
    }

    private fun ZTestCase.toTmsCase(fallbackProject: String): TmsCase = TmsCase(
        key = key,
        name = name,
        projectKey = project?.key ?: fallbackProject,
        objective = objective,
        precondition = precondition,
        folderId = folder?.id,
        labels = labels,
        statusId = status?.id,
        priorityId = priority?.id,
        ownerId = owner?.accountId,
    )

    /**
     * A call to another case wins over any inline content on the same step.
     */
    private fun ZTestStep.toTmsStep(): TmsStep? {
        // A step that calls another case becomes a "Call <key>" step linked to that case.
        val called = testCase?.testCaseKey
        if (called != null) return TmsStep(description = "Call $called", calledCaseKey = called)
        // A step with neither a call nor inline content returns null, and its callers drop it.
        val inner = inline ?: return null
        return TmsStep(
            description = inner.description.orEmpty(),
            testData = inner.testData?.takeIf { it.isNotBlank() },
            expectedResult = inner.expectedResult?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * plannedStartMs is null when the date is absent or unparsable.
     */
    private fun ZTestCycle.toTmsCycle(): TmsCycle =
        TmsCycle(key = key, name = name, plannedStartMs = plannedStartDate?.parseInstant())

    /** Formats epoch millis as an ISO-8601 instant (`2026-07-01T09:00:00Z`), truncated to seconds. */
    private fun Long.formatInstant(): String =
        Instant.ofEpochMilli(this).truncatedTo(ChronoUnit.SECONDS).toString()

    /** Parses an ISO-8601 instant Zephyr returned, or null if it does not parse. */
    private fun String.parseInstant(): Long? = runCatching { Instant.parse(this).toEpochMilli() }.getOrNull()

    /**
     * Form-encodes with UTF-8. Spaces become "+", and characters such as "/" are escaped, so a key
     * cannot add path segments.
     */
    private fun String.urlEncoded(): String = URLEncoder.encode(this, StandardCharsets.UTF_8)

    /** Extracts the case key from a test-case link, or null if there is none. */
    private fun String?.toCaseKey(): String? = this?.let { KEY_PATTERN.find(it)?.groupValues?.get(1) }

    private companion object {
        /** Matches a case key inside a Zephyr test-case self-link, e.g. `/testcases/PIPELINES-T645`. */
        val KEY_PATTERN = Regex("""/testcases/([A-Z][A-Z0-9_]+-T\d+)(?:/|$|\?)""")
        /**
         * Also the step used by listCycles when computing offsets from the total, through
         * CYCLE_PAGE_SIZE.
         */
        const val PAGE_SIZE = 100
        const val CYCLE_PAGE_SIZE = PAGE_SIZE
        /** Upper bound on the pages fetched by a single paging walk. */
        const val MAX_PAGES = 50
    }
}
