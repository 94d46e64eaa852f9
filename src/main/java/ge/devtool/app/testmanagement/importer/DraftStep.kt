package ge.devtool.app.testmanagement.importer

import ge.devtool.app.testmanagement.api.TmsStep

sealed interface DraftStep {
    data class UseUnit(private val caseStep: Int, val unit: UnitRef, private val score: Double) : DraftStep
    data class Todo(private val caseStep: Int, private val step: TmsStep) : DraftStep {
        fun commentLines(): List<String> = buildList {
            add("// TODO: ${ScenarioSkeleton.plain(step.description)}")
            // A null test data or expected result adds no line.
            step.testData?.let { add("// Data: ${ScenarioSkeleton.plain(it)}") }
            step.expectedResult?.let { add("// Expected: ${ScenarioSkeleton.plain(it)}") }
        }
    }
}
