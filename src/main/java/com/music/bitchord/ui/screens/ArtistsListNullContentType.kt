package com.music.bitchord.ui.screens

/** Default content type for the Artists list: every row shares the same one. */
internal object ArtistsListNullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
