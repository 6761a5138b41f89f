package com.music.bitchord.ui

/**
 * The home feed counts as loading more while the pagination flag is set
 * or any shelf request is still in flight.
 */
internal class MainViewModelHomeLoadingMore {
    /**
     * Any in-flight shelf request counts, even while the pagination flag is false.
     */
    operator fun invoke(homeLoadingMore: Boolean, homeShelfRequests: Int): Boolean =
        homeLoadingMore || homeShelfRequests > 0
}
