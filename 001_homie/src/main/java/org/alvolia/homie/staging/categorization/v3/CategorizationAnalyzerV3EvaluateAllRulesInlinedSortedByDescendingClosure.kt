package org.alvolia.homie.staging.categorization.v3

import kotlin.comparisons.compareValues

/** Orders rule matches by descending confidence. */
class CategorizationAnalyzerV3EvaluateAllRulesInlinedSortedByDescendingClosure :
    Comparator<CategorizationAnalyzerV3.RuleMatch> {
    override fun compare(a: CategorizationAnalyzerV3.RuleMatch, b: CategorizationAnalyzerV3.RuleMatch): Int =
        compareValues(b.confidence, a.confidence)
}
