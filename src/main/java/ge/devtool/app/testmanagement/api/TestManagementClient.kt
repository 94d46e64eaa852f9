package ge.devtool.app.testmanagement.api

import zephyr.CycleCreate
import zephyr.ExecutionCreate
import zephyr.TmsEnvironment
import zephyr.TmsExecution

/**
 * Test-management access for one provider: projects, folders, cases and steps, cycles,
 * executions, and plans.
 *
 * A client is built for one operation via [TestManagementProviders.client] with a [Deadline].
 */
interface TestManagementClient {
    fun listProjects(): List<TmsProject>

    fun listStatuses(projectKey: String): List<TmsStatus>

    fun listPriorities(projectKey: String): List<TmsPriority> = emptyList()

    // The provider's named environments; empty when the provider has no such concept.
    fun listEnvironments(projectKey: String): List<TmsEnvironment> = emptyList()

    // Case-scoped statuses; providers with a single shared set return nothing.
    fun listCaseStatuses(projectKey: String): List<TmsStatus> = emptyList()

    fun listFolders(projectKey: String): List<TmsFolder>

    /**
     * Paged by offset and limit; the defaults read the first 50 cases, optionally within one
     * folder.
     */
    fun listCases(
        projectKey: String,
        folderId: Long? = null,
        offset: Int = 0,
        limit: Int = 50,
    ): TmsPage<TmsCase>

    fun getCase(caseKey: String): TmsCase

    fun getCaseSteps(caseKey: String): List<TmsStep>

    /**
     * The default maxPages is 2, so callers wanting more cycles must pass a larger maxPages.
     */
    fun listCycles(
        projectKey: String,
        maxPages: Int = 2,
    ): List<TmsCycle>

    // Looks up a cycle by key; null when there is none.
    fun getCycle(key: String): TmsCycle? = null

    /**
     * The default throws NotFound, so a provider without plans reports every key as missing rather
     * than returning null.
     */
    fun getPlan(key: String): TmsPlan = throw TmsFailure.NotFound("Test plan $key")

    fun createCycle(request: CycleCreate): TmsCycle

    fun createExecution(request: ExecutionCreate): TmsExecution

    // Providers without an execution-list endpoint keep the empty default.
    fun listExecutions(
        query: ExecutionQuery,
        offset: Int = 0,
        limit: Int = 50,
    ): TmsPage<TmsExecutionRecord> = TmsPage(emptyList(), offset, 0, true)

    // Resolves a single folder by id; the default throws NotFound so a caller can treat a miss
    // uniformly.
    @Throws(TmsFailure.NotFound::class)
    fun getFolder(folderId: Long): TmsFolder = throw TmsFailure.NotFound("Folder $folderId")
}
