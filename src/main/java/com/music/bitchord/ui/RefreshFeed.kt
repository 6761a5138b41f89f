package com.music.bitchord.ui

/** Re-fetch one feed, then take it out of the set of feeds currently refreshing. */
suspend fun MainViewModel.refreshFeed(feed: MainViewModel.Feed, identity: String) {
    when (feed) {
        MainViewModel.Feed.HOME -> refreshHome(identity)
        MainViewModel.Feed.EXPLORE -> fetchExplore()
        MainViewModel.Feed.LIBRARY -> fetchLibrary(identity)
    }
    // Runs only after the fetch returns, so the feed stays marked refreshing for the whole fetch.
    _refreshing.value = _refreshing.value - feed
}
