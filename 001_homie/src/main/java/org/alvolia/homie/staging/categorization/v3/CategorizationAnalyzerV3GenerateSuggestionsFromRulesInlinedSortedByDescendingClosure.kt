package org.alvolia.homie.staging.categorization.v3

import kotlin.comparisons.compareValues

/** Orders suggestion candidates by descending confidence. */
class CategorizationAnalyzerV3GenerateSuggestionsFromRulesInlinedSortedByDescendingClosure :
    Comparator<CategorizationAnalyzerV3.SuggestionCandidate> {
    override fun compare(
        a: CategorizationAnalyzerV3.SuggestionCandidate,
        b: CategorizationAnalyzerV3.SuggestionCandidate
    ): Int = compareValues(b.confidence, a.confidence)
}
