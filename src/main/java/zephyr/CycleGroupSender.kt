package zephyr

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.testmanagement.api.Deadline
import ge.devtool.app.testmanagement.api.TestManagementClient
import ge.devtool.app.testmanagement.api.TmsFailure
import ge.devtool.app.testmanagement.model.CycleUse
import ge.devtool.app.testmanagement.model.PushRow
import ge.devtool.app.testmanagement.model.PushRun
import ge.devtool.app.testmanagement.model.SkipReason
import ge.devtool.app.testmanagement.push.PushLedger

import java.io.IOException

import kotlinx.serialization.SerializationException

/**
 * Sends one group — one module — asking [CycleResolver] for its cycle first, and marks
 * each case's row with the outcome.
 *
 * A failure to get a cycle fails every case of the group with the reason.
 */
internal class CycleGroupSender(
    private val client: TestManagementClient,
    private val ledger: PushLedger,
    private val picker: CycleResolver,
    private val deadline: Deadline,
    private val run: PushRun,
    private val rows: MutableMap<String, PushRow>,
    private val requestBuilder: (PushCase, project: String, cycle: String) -> ExecutionCreate,
) {
    /** The cycles this group resolved to. */
    private val cycleUses = mutableListOf<CycleUse>()
    fun cycleUses(): List<CycleUse> = cycleUses

    /**
     * Resolves the cycle for [cycle] and sends each of [cases] to it, marking rows.
     *
     * When the resolved cycle allows it, the first failed send forgets the cycle with
     * [CycleResolver.forgetCycle] and resolves it once more for the remaining cases.
     */
    fun sendGroup(cycle: CycleTarget, cases: List<PushCase>) {
        // Checked before resolving so an expired deadline makes no request at all.
        deadline.throwIfExpired()

        // If no cycle can be had, pickCycle has already marked every case, so there is nothing
        // more to do.
        var resolved = pickCycle(cycle, cases) ?: return
        // the cycle is re-resolved at most once per group
        var retried = false

        var index = 0
        while (index < cases.size) {
            // Checked before each case, so a long group stops between sends and not in the middle
            // of one.
            deadline.throwIfExpired()

            // Only the first failure against a cycle that allows retry is blamed on the cycle;
            // after one re-resolve, failures are marked on the case.
            val mayRetry = resolved.mayRetry && !retried
            when (val outcome = sendCase(cases[index], cycle.project, resolved.cycleId, mayRetry)) {
                SendOutcome.Skipped -> {
                    index++
                }
                // a refused write fails the rest of the group the same way
                is SendOutcome.Refused -> {
                    // The current case and every one after it get the reason; cases before it keep
                    // their marks.
                    cases.drop(index).forEach { markFailed(it, outcome.reason) }
                    return
                }
                is SendOutcome.Failed -> {
                    when {
                        mayRetry -> {
                            retried = true
                            picker.forgetCycle(cycle, run)
                            // The index is not advanced, so the failed case is sent again to the
                            // newly resolved cycle; only the cases from it on are failed if that
                            // resolve fails.
                            resolved = pickCycle(cycle, cases.drop(index)) ?: return
                        }
                        else -> {
                            markFailed(cases[index], outcome.reason)
                            index++
                        }
                    }
                }
            }
        }
    }

    /** `null` when no cycle can be had — and then the group's cases all carry the reason. */
    private fun pickCycle(cycle: CycleTarget, cases: List<PushCase>): CycleResult? =
        try {
            val resolved = picker.resolve(cycle, run)
            // replaces an earlier entry for the same project and module
            cycleUses.removeAll { it.project == cycle.project && it.module == cycle.module }
            cycleUses.add(CycleUse(cycle.project, cycle.module, resolved.cycleId, resolved.created))
            resolved
        } catch (expected: TmsFailure) {
            // Fatal failures propagate; every other TmsFailure fails the whole group's cases with
            // a "Cycle:" reason.
            if (expected.isFatal) throw expected
            val reason = describeFailure(expected)
            cases.forEach { markFailed(it, "Cycle: $reason") }
            null
        } catch (shape: SerializationException) {
            AppLogger.w(TAG, "Unexpected answer while picking the cycle for ${cycle.project}", shape)
            val reason = "Unexpected answer from the server"
            cases.forEach { markFailed(it, "Cycle: $reason") }
            null
        }

    /** Sends one case unless the ledger already holds an execution for it in [cycle]. */
    private fun sendCase(
        case: PushCase,
        project: String,
        cycle: String,
        mayRetry: Boolean,
    ): SendOutcome {
        val key = case.merged.caseKey

        // A ledger entry for this run, case and cycle means it was already sent, so it is not
        // created twice on a rerun.
        ledger.remoteIdFor(run.runId, key, cycle)?.let { existingId ->
            updateRow(key) { it.copy(executionKey = existingId, skipped = SkipReason.ALREADY_SENT) }
            return SendOutcome.Skipped
        }

        try {
            val created = client.createExecution(requestBuilder(case, project, cycle))

            // the row is marked before the ledger write, so a failed write keeps the mark
            updateRow(key) { it.copy(executionKey = created.reference) }
            ledger.recordRemoteId(run.runId, key, cycle, created.reference)
        } catch (expected: TmsFailure.Forbidden) {
            return SendOutcome.Refused(describeFailure(expected))
        } catch (expected: TmsFailure.NotFound) {
            // A missing resource right after the cycle was just resolved, or one whose detail
            // names the cycle, is treated as a cycle problem so the caller may re-resolve.
            if (mayRetry || expected.refersToCycle(cycle)) {
                return SendOutcome.Failed(describeFailure(expected))
            }
            markFailed(case, describeFailure(expected))
        } catch (expected: TmsFailure) {
            // Fatal failures leave the group and are never marked on a row.
            if (expected.isFatal) throw expected
            if (expected.refersToCycle(cycle)) {
                return SendOutcome.Failed(describeFailure(expected))
            }
            markFailed(case, describeFailure(expected))
        } catch (shape: SerializationException) {
            AppLogger.w(TAG, "Unexpected answer to an execution for $key", shape)
            markFailed(case, "Unexpected answer from the server")
        } catch (unsaved: IOException) {
            // The execution already exists remotely at this point, only its ledger record failed.
            AppLogger.w(TAG, "Sent $key but couldn't save the ledger", unsaved)
            markFailed(case, "Sent, but not saved locally")
        }
        // Reached after success and after a case-level failure alike; either way the row has its
        // mark.
        return SendOutcome.Skipped
    }

    /** Whether the failure's detail names [cycle]. */
    private fun TmsFailure.refersToCycle(cycle: String): Boolean = when (this) {
        is TmsFailure.NotFound -> detail?.contains(cycle) == true
        is TmsFailure.Refused -> detail?.contains(cycle) == true
        else -> false
    }

    private fun markFailed(case: PushCase, reason: String) {
        updateRow(case.merged.caseKey) { it.copy(error = reason) }
    }

    private fun updateRow(key: String, transform: (PushRow) -> PushRow) {
        // Rows absent from the map are left out rather than created.
        rows.computeIfPresent(key) { _, row -> transform(row) }
    }

    private sealed interface SendOutcome {
        /** Already in the run, sent, or marked on its row. */
        object Skipped : SendOutcome

        /** A write the API refuses outright: this group's remaining cases fail too. */
        class Refused(val reason: String) : SendOutcome

        /** A failure that may come from the cycle rather than the case. */
        class Failed(val reason: String) : SendOutcome
    }

    companion object {
        private const val TAG = "GroupSender"

        /** Failures that are rethrown instead of marked on a row. */
        val TmsFailure.isFatal: Boolean
            get() = this is TmsFailure.Unauthorized ||
                this is TmsFailure.Timeout ||
                this is TmsFailure.Cancelled ||
                (this is TmsFailure.Refused && retryable)

        /** The reason a row shows. */
        fun describeFailure(failure: TmsFailure): String = when (failure) {
            is TmsFailure.NotFound -> failure.detail ?: "Case not found"
            is TmsFailure.Refused -> failure.detail ?: "Refused by the server"
            is TmsFailure.Forbidden -> failure.detail?.let { "No permission: $it" }
                ?: "No permission for this project"
            else -> failure.message ?: failure.javaClass.simpleName
        }
    }
}
