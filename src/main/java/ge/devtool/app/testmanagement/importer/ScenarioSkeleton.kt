package ge.devtool.app.testmanagement.importer

import ge.devtool.app.testmanagement.api.TmsCase
import ge.devtool.app.testmanagement.api.TmsStep

/**
 * Mapping from a TMS case to a draft skeleton:
 * each step becomes either a reference to an existing shared unit (when the unit
 * name matches the step closely enough) or a TODO with the raw step text.
 */
object ScenarioSkeleton {

    fun draft(
        tc: TmsCase,
        steps: List<TmsStep>,
        units: List<UnitRef>,
        threshold: Double = 0.5,
    ): ScenarioDraft {
        val unitTokens = units.map { it to tokens(it.name) }
        val drafted = steps.mapIndexed { i, tmsStep ->
            val stepTokens = tokens(tmsStep.description)
            val best = unitTokens
                .map { (ref, ut) -> ref to similarity(stepTokens, ut) }
                .maxByOrNull { it.second }
            // Only reuse an existing unit when this step does not call another case.
            val useUnit = tmsStep.calledCaseKey == null && best != null && best.second >= threshold
            // Step numbers are 1-based positions in the given steps list.
            if (useUnit) DraftStep.UseUnit(i + 1, best.first, best.second)
            else DraftStep.Todo(i + 1, tmsStep)
        }
        return ScenarioDraft(
            name = plain(tc.name).lowercase(),
            externalKey = tc.key,
            steps = drafted,
        )
    }

    // --- internals -------------------------------------------------------

    private val tagPattern = Regex("<[^>]*>")
    private val htmlEntities = mapOf(
        "&nbsp;" to " ", "&amp;" to "&", "&lt;" to "<",
        "&gt;" to ">", "&quot;" to "\"", "&#39;" to "'",
    )
    private val nonAlnumPattern = Regex("[^\\p{L}\\p{N}]+")
    private val whitespacePattern = Regex("\\s+")
    private val stopWords = setOf(
        "a", "an", "the", "to", "from", "with", "and", "or", "of", "on", "in", "by", "for", "is", "be",
    )

    /** Strip tags/entities, collapse whitespace, trim. */
    fun plain(text: String): String {
        var s = tagPattern.replace(text, " ")
        // Entities are decoded after tags are stripped, so a decoded "&lt;b&gt;" stays as literal
        // text.
        htmlEntities.forEach { (k, v) -> s = s.replace(k, v) }
        return whitespacePattern.replace(s, " ").trim()
    }

    fun tokens(text: String): Set<String> {
        val p = plain(text).lowercase()
        // Splitting on runs of non-letters/digits can leave empty strings at the ends, which the
        // filter drops.
        return p.split(nonAlnumPattern)
            .filter { it.isNotEmpty() && it !in stopWords }
            .toSet()
    }

    fun similarity(a: Set<String>, b: Set<String>): Double {
        // Either side being empty scores 0.0, so a step made only of stop words never matches any
        // unit.
        if (a.isEmpty() || b.isEmpty()) return 0.0
        // Dice coefficient over token sets, from 0.0 to 1.0; e.g. 2 shared tokens out of sizes 3
        // and 3 gives 2*2/6 = 0.67.
        return 2.0 * a.intersect(b).size / (a.size + b.size)
    }
}
