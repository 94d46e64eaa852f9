package ge.devtool.app.testmanagement.model

/**
 * Override of the cycle to use. [All] applies one cycle to every project;
 * [PerProject] maps a project key to its chosen cycle.
 */
sealed interface CycleOverride {
    data class All(val cycleKey: String) : CycleOverride
    /**
     * Keys are project keys and values are cycle keys; a project absent from the map gets no
     * override here.
     */
    data class PerProject(val cycleKeys: Map<String, String>) : CycleOverride
}
