/*
 * Picks the cycle key that a run's results go into. It tries, in order, a per-run override, then a
 * per-project fixed key when the mode is FIXED, and otherwise a cycle named from a template. A
 * named cycle is looked up first in the shared CycleCache, then among the server's cycles, and is
 * created only when neither has a match within the reuse window. The name depends on the current
 * date in the configured zone, so resolve and forgetCycle agree only while that date stays the
 * same.
 */
package zephyr

import ge.devtool.app.testmanagement.api.TestManagementClient
import ge.devtool.app.testmanagement.api.Timing
import ge.devtool.app.testmanagement.api.TmsFailure
import ge.devtool.app.testmanagement.model.CycleMode
import ge.devtool.app.testmanagement.model.CycleOverride
import ge.devtool.app.testmanagement.model.CycleSettings
import ge.devtool.app.testmanagement.model.PushRun
import ge.devtool.app.testmanagement.push.CycleCache
import ge.devtool.app.testmanagement.push.CycleNameTemplate
import ge.devtool.app.testmanagement.push.CycleNameValues

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Resolves the target cycle for a run: resolution ladder + creation/reuse. */
class CycleResolver(
    private val client: TestManagementClient,
    private val settings: CycleSettings,
    private val cache: CycleCache,
    private val timing: Timing,
    private val zone: ZoneId,
) {
    /**
     * The override wins even in FIXED mode. In FIXED mode a missing or blank fixed key throws
     * Refused rather than falling through to named cycles.
     */
    fun resolve(target: CycleTarget, run: PushRun): CycleResult {
        resolveOverride(target.project, run.cycleOverride)?.let { return CycleResult(it) }
        if (settings.mode == CycleMode.FIXED) {
            settings.fixed[target.project]?.trim()?.takeIf { it.isNotEmpty() }?.let { return CycleResult(it) }
            throw TmsFailure.Refused("No fixed cycle set for ${target.project}")
        }
        return findOrCreateCycle(target, run)
    }

    /** The cycle name for the target and run. */
    fun buildCycleName(target: CycleTarget, run: PushRun): String {
        // {module} is appended only when splitting by module, the target has a module and the
        // template lacks the placeholder, so "Run {date}" becomes "Run {date} {module}".
        val template = settings.nameTemplate.ifBlank { "Dev Scenario {source} {date}" }
        val effective =
            if (settings.splitByModule && target.module != null && !template.contains("{module}")) {
                "$template {module}"
            } else {
                template
            }
        // The date is the current day in the zone as yyyy-MM-dd, so the same run pushed after
        // midnight there gets a different cycle name.
        val nowMs = timing.nowMillis()
        val values = CycleNameValues(
            project = target.project,
            module = target.module,
            date = dateFormatter.format(Instant.ofEpochMilli(nowMs).atZone(zone)),
            source = run.source.label,
            branch = run.branch,
        )
        return CycleNameTemplate.render(effective, values)
    }

    /** True when the per-run override supplies a key for [project]. */
    fun hasOverride(project: String, run: PushRun): Boolean =
        resolveOverride(project, run.cycleOverride) != null

    /** Drops the cached cycle stored under the run's cycle name. */
    fun forgetCycle(target: CycleTarget, run: PushRun) {
        // The name is rebuilt from the current time, so it matches the entry that resolve stored
        // only if the date has not changed in between.
        cache.remove(target.project, buildCycleName(target, run))
    }

    private fun resolveOverride(project: String, override: CycleOverride?): String? {
        val key = when (override) {
            is CycleOverride.All -> override.cycleKey
            is CycleOverride.PerProject -> override.cycleKeys[project]
            null -> null
        }
        // A key that is empty or only whitespace becomes null, so the caller falls through to the
        // next rung.
        return key?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun findOrCreateCycle(target: CycleTarget, run: PushRun): CycleResult {
        val name = buildCycleName(target, run)
        // One timestamp serves the cache check, the server filter and the new cycle's start.
        val now = timing.nowMillis()

        // 1. Local cache.
        val cached = cache.find(target.project, name)
        // A cached entry outside the window is ignored but not removed here.
        if (cached != null && isWithinReuseWindow(cached.sinceMs, now)) {
            return CycleResult(cached.cycleKey, reused = true)
        }

        // 2. Look up the latest same-name cycle on the server within the window.
        val existing = client.listCycles(target.project)
            .lastOrNull { it.name == name && (it.plannedStartMs == null || isWithinReuseWindow(it.plannedStartMs, now)) }
        // Server cycles without a planned start always qualify, and the last match in list order
        // is taken. That result is flagged neither reused nor created.
        if (existing != null) {
            cache.put(target.project, name, existing.key, existing.plannedStartMs ?: now)
            return CycleResult(existing.key)
        }

        // 3. Create a new named cycle.
        val created = client.createCycle(
            CycleCreate(
                projectKey = target.project,
                name = name,
                description = "Results of Dev Scenario run ${run.runId} (${run.label})",
                plannedStartMs = now,
                folderId = settings.folderId,
            ),
        )
        // Caching with now lets later runs inside the window reuse this cycle without a server
        // call.
        cache.put(target.project, name, created.key, now)
        return CycleResult(created.key, created = true)
    }

    /**
     * For example, with 24 reuse hours a cycle started 23h59m ago is reused and one started
     * exactly 24h ago is not. A start in the future gives a negative difference and counts as
     * inside the window.
     */
    private fun isWithinReuseWindow(epochMs: Long, nowMs: Long): Boolean =
        (nowMs - epochMs) < settings.reuseHours.toLong() * 3_600_000L

    companion object {
        private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    }
}
