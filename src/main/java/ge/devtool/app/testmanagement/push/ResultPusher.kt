package ge.devtool.app.testmanagement.push

import ge.devtool.app.model.CaseKeys
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.testmanagement.api.Deadline
import ge.devtool.app.testmanagement.api.TestManagementClient
import ge.devtool.app.testmanagement.api.TestManagementProviders
import ge.devtool.app.testmanagement.api.Timing
import ge.devtool.app.testmanagement.api.TmsFailure
import ge.devtool.app.testmanagement.model.PushReport
import ge.devtool.app.testmanagement.model.PushRow
import ge.devtool.app.testmanagement.model.PushRun
import ge.devtool.app.testmanagement.model.SkipReason
import ge.devtool.app.testmanagement.model.TestManagementSettings
import zephyr.CaseGrouper
import zephyr.CycleGroupSender
import zephyr.CycleResolver
import zephyr.CycleTarget
import zephyr.ExecutionCreate
import zephyr.PushCase
import zephyr.StatusLabel
import zephyr.SummaryFormatter
import java.time.ZoneId

/**
 * Pushes a finished [PushRun] to the TMS: collects the cases to send, groups them
 * by cycle target, hands each group to [CycleGroupSender] and builds the report.
 */
class ResultPusher(
    private val client: TestManagementClient,
    private val settings: TestManagementSettings,
    private val ledger: PushLedger,
    private val cache: CycleCache = CycleCache(),
    timing: Timing = Timing.System,
    private val deadline: Deadline = Deadline.infinite(),
    private val summaryFormatter: SummaryFormatter = SummaryFormatter(),
    zone: ZoneId = ZoneId.systemDefault(),
) {

    // Resolves cycles from the client and cache.
    private val cycleResolver = CycleResolver(client, settings.cycles, cache, timing, zone)

    /** Pushes [run] to the TMS and returns what happened to each of its cases. */
    fun push(run: PushRun): PushReport = ledger.runExclusive {
        // Reloaded inside the exclusive section so this push sees cycles recorded by any push that
        // finished before it.
        cache.reload()
        buildReport(run)
    }

    private fun buildReport(run: PushRun): PushReport {
        val merged = CaseGrouper.groupOutcomes(run.outcomes)

        // Every case gets a row, including those that are skipped or left unsent.
        val rows = linkedMapOf<String, PushRow>()
        // Only cases with a mapped status and no usable ledger entry end up here; these are the
        // only ones handed to the sender.
        val pending = ArrayList<PushCase>()
        merged.cases.forEach { pendingCase ->
            val status = StatusLabel.toLabel(pendingCase.status)
            val provisional = PushRow(
                pendingCase.caseKey,
                pendingCase.scenarioName,
                status,
            )
            // A ledger hit counts only when the case's project has no override for this run; with
            // an override the case is sent again and gets a new execution.
            val alreadyPushed = ledger.lookup(run.runId, pendingCase.caseKey)?.takeIf {
                // a project with an override is pushed again rather than skipped
                !cycleResolver.hasOverride(CaseKeys.projectOf(pendingCase.caseKey), run)
            }
            // Precedence matters: an unmapped status is skipped even if the ledger already holds
            // an execution key for the case.
            rows[pendingCase.caseKey] = when {
                status == null -> provisional.copy(skipped = SkipReason.STATUS_NOT_SENT)
                alreadyPushed != null ->
                    provisional.copy(skipped = SkipReason.ALREADY_SENT, executionKey = alreadyPushed)
                else -> {
                    pending += PushCase(pendingCase, status)
                    provisional
                }
            }
        }

        // The sender writes execution keys and per-group errors straight into rows, which is why
        // rows is a shared mutable map.
        val sender = CycleGroupSender(
            client,
            ledger,
            cycleResolver,
            deadline,
            run,
            rows,
            { pendingCase, projectKey, cycleKey -> buildRecord(pendingCase, projectKey, cycleKey, run) },
        )
        // A TmsFailure or IllegalArgumentException from any group stops all later groups; other
        // exceptions propagate out of push.
        val fatalError = pushGroups(sender, pending)

        // After a fatal error, every pending case that got neither an execution key
        // nor an error is marked as not sent.
        fatalError?.let { fatal ->
            pending.map { it.merged.caseKey }
                .filter { rows[it]?.let { row -> row.executionKey == null && row.error == null } == true }
                .forEach { caseKey ->
                    rows.computeIfPresent(caseKey) { _, row -> row.copy(error = "Not sent: $fatal") }
                }
        }

        return PushReport(
            runId = run.runId,
            rows = rows.values.toList(),
            cycles = sender.cycleUses().toList(),
            notLinked = merged.notLinked,
            notRun = merged.notRun,
            fatalError = fatalError,
        )
    }

    /**
     * Groups [cases] by their project (and module when split-by-module)
     * and sends each group through [sender]. Returns the fatal error, if any.
     */
    private fun pushGroups(sender: CycleGroupSender, cases: List<PushCase>): String? {
        val splitByModule = settings.cycles.splitByModule
        // Insertion order is kept so groups are sent in the order their first case appears.
        val groups = linkedMapOf<CycleTarget, MutableList<PushCase>>()
        cases.forEach { case ->
            val projectKey = CaseKeys.projectOf(case.merged.caseKey)
            // Without split-by-module all cases of a project share one target, so one cycle per
            // project; with it, each outcome key gets its own.
            val group = if (splitByModule) case.merged.outcomeKey else null
            groups.getOrPut(CycleTarget(projectKey, group)) { mutableListOf() }.add(case)
        }
        // Groups are sent one after another; rows filled by groups sent before the failure keep
        // their execution keys.
        return try {
            groups.forEach { (target, group) -> sender.sendGroup(target, group) }
            null
        } catch (error: TmsFailure) {
            // The failure message becomes the report's fatal error and the "Not sent: …" text on
            // untouched pending rows.
            error.message ?: error::class.java.simpleName
        } catch (error: IllegalArgumentException) {
            error.message ?: "Invalid request"
        }
    }

    /**
     * The end is the latest end among the case's merged outcomes (start plus duration); the
     * duration is the sum across them.
     */
    private fun buildRecord(pending: PushCase, projectKey: String, cycleKey: String, run: PushRun): ExecutionCreate =
        ExecutionCreate(
            projectKey = projectKey,
            caseKey = pending.merged.caseKey,
            cycleKey = cycleKey,
            statusName = pending.status,
            environmentName = environmentFor(pending.merged.decisive.platform),
            endedAtMs = pending.merged.latestEndMs,
            durationMs = pending.merged.totalDuration,
            comment = summaryFormatter.buildMessage(pending.merged, run),
        )

    /** The platform's environment name from settings, or null when the platform is unknown or its slot is blank. */
    private fun environmentFor(platform: DevicePlatform?): String? =
        when (platform) {
            // A case with no decisive platform is sent with no environment.
            null -> null
            // A blank or whitespace-only setting yields null, the same as an unset one.
            DevicePlatform.ANDROID -> settings.environments.android
            DevicePlatform.IOS -> settings.environments.ios
        }
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    companion object {
        /**
         * Builds a pusher bounded by [deadline] — starts a fresh one from
         * [timing]/[timeoutMs] when none is supplied.
         */
        fun forSettings(
            settings: TestManagementSettings,
            token: String,
            ledger: PushLedger,
            cache: CycleCache = CycleCache(),
            timing: Timing = Timing.System,
            timeoutMs: Long = 300_000L,
            deadline: Deadline = Deadline.start(timing, timeoutMs),
        ): ResultPusher = create(settings, token, ledger, cache, timing, deadline, preview = false)

        /**
         * Both deadline and timing reach the client and the pusher, so HTTP calls and group
         * sending share one time budget.
         */
        fun create(
            settings: TestManagementSettings,
            token: String,
            ledger: PushLedger,
            cache: CycleCache,
            timing: Timing,
            deadline: Deadline,
            preview: Boolean,
        ): ResultPusher {
            val client = TestManagementProviders.createClient(
                settings, token, timing, deadline, preview,
            )
            return ResultPusher(client, settings, ledger, cache, timing, deadline)
        }
    }
}
