package com.music.bitchord.ui

/**
 * Decides whether typeahead suggestions for a query are still wanted: the query must not be blank,
 * must still be the text in the search field, and must not have been searched for already.
 */
internal object SuggestPipelineGuard {
    /**
     * The match is exact, so any edit to the field since this query was taken, even a trailing
     * space, makes it unwanted.
     */
    fun stillWanted(viewModel: MainViewModel, query: String): Boolean =
        query.isNotBlank() && viewModel.query.value == query && viewModel.submittedQuery.value != query
}
