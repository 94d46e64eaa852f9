/*
 * A command-line driver over the test-management client. It reads settings from the app-data
 * directory given as the first argument, takes the token from the environment and builds a preview
 * client. It then dispatches on the second argument to a browse, history, push or draft call and
 * prints what comes back. A TmsFailure or IllegalArgumentException prints its message and exits
 * with 1. Too few arguments exit with 2, so scripts can tell a usage error from a failed call.
 */
package ge.devtool.app.testmanagement

import ge.devtool.app.model.CaseOutcome
import ge.devtool.app.testmanagement.api.Deadline
import ge.devtool.app.testmanagement.api.TestManagementProviders
import ge.devtool.app.testmanagement.api.Timing
import ge.devtool.app.testmanagement.api.TmsFailure
import ge.devtool.app.testmanagement.history.CaseHistory
import ge.devtool.app.testmanagement.importer.ScenarioSkeleton
import ge.devtool.app.testmanagement.importer.UnitRef
import ge.devtool.app.testmanagement.model.CycleOverride
import ge.devtool.app.testmanagement.model.PushRun
import ge.devtool.app.testmanagement.model.RunSource
import ge.devtool.app.testmanagement.model.TestManagementSettingsCodec
import ge.devtool.app.testmanagement.push.CycleCache
import ge.devtool.app.testmanagement.push.PushLedger
import ge.devtool.app.testmanagement.push.ResultPusher
import java.io.File
import kotlin.system.exitProcess
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The README's example: `APP_DATA COMMAND [ARGS]`, against the base URL in APP_DATA's
 * test-management.json, with the token from DS_ZEPHYR_TOKEN. A preview client, so a loopback
 * base URL (the replacement server in stubs/) is admitted.
 */
fun main(args: Array<String>) {
    // Both the directory and the command are required before anything else is read.
    if (args.size < 2) {
        println("Usage: APP_DATA projects | browse PROJECT | case CASE | plan PLAN | history CASE")
        println("       | push RUN_ID OUTCOMES_JSON [CYCLE_KEY] | draft CASE UNIT_NAME...")
        exitProcess(2)
    }
    val appData = File(args[0])
    // The saved-token lookup always answers null, so only DS_ZEPHYR_TOKEN can supply a token;
    // JobsTest shows the environment value is trimmed and that a blank one counts as absent.
    val token = TokenSource({ null }, System::getenv).resolve()
        ?: run { println("No token: set DS_ZEPHYR_TOKEN."); exitProcess(1) }
    try {
        // Reading the settings inside the try lets an invalid test-management.json, which surfaces
        // as IllegalArgumentException, end as a printed message with exit code 1.
        val settings = TestManagementSettingsCodec.read(appData)
        // preview = true is what admits a loopback base URL; without it the validator demands the
        // provider's https hosts. Deadline.infinite() never times out.
        val client = TestManagementProviders.createClient(
            settings, token.value, Timing.System, Deadline.infinite(), preview = true,
        )
        val rest = args.drop(2)
        when (args[1]) {
            "projects" -> client.listProjects().forEach(::println)
            "browse" -> {
                val project = rest[0]
                println("Statuses: ${client.listStatuses(project)}")
                println("Case statuses: ${client.listCaseStatuses(project)}")
                println("Priorities: ${client.listPriorities(project)}")
                println("Environments: ${client.listEnvironments(project)}")
                println("Folders: ${client.listFolders(project)}")
                println("Cases: ${client.listCases(project)}")
                println("Cycles: ${client.listCycles(project)}")
            }
            "case" -> {
                println(client.getCase(rest[0]))
                client.getCaseSteps(rest[0]).forEach(::println)
            }
            "plan" -> println(client.getPlan(rest[0]))
            "history" -> CaseHistory(client).recent(rest[0]).forEach(::println)
            "push" -> {
                // OUTCOMES_JSON must be a JSON array of CaseOutcome. A decoding error is a kotlinx
                // SerializationException, a subclass of IllegalArgumentException, so it is caught
                // below.
                val outcomes = Json.decodeFromString(ListSerializer(CaseOutcome.serializer()), File(rest[1]).readText())
                // An optional third argument sends every case to that one cycle through
                // CycleOverride.All; without it the cycle settings decide.
                val run = PushRun(
                    runId = rest[0],
                    label = "Example run ${rest[0]}",
                    source = RunSource.DESKTOP,
                    outcomes = outcomes,
                    cycleOverride = rest.getOrNull(2)?.let { CycleOverride.All(it) },
                    branch = null,
                    commit = null,
                )
                // The ledger and cycle cache live in APP_DATA, so running push again with the same
                // RUN_ID skips cases already sent in that cycle instead of creating their
                // executions twice.
                val pusher = ResultPusher(
                    client,
                    settings,
                    PushLedger(File(appData, "push-ledger.json")),
                    CycleCache(File(appData, "cycle-cache.json")),
                )
                val report = pusher.push(run)
                report.rows.forEach(::println)
                println("Cycles: ${report.cycles}")
                println("Sent: ${report.sent}, errors: ${report.errors}, not linked: ${report.notLinked}, " +
                    "not run: ${report.notRun}, fatal: ${report.fatalError}")
            }
            "draft" -> {
                // Each UNIT_NAME serves as both fields of its UnitRef, so it can be matched
                // against the case's steps.
                val draft = ScenarioSkeleton.draft(
                    client.getCase(rest[0]),
                    client.getCaseSteps(rest[0]),
                    rest.drop(1).map { UnitRef(it, it) },
                )
                println(draft.name)
                draft.steps.forEach(::println)
            }
            else -> throw IllegalArgumentException("Unknown command ${args[1]}")
        }
    } catch (e: TmsFailure) {
        println(e.message)
        exitProcess(1)
    } catch (e: IllegalArgumentException) {
        println(e.message)
        exitProcess(1)
    }
}
