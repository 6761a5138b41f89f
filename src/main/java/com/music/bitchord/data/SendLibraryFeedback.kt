package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

/** POST a library feedback token. */
suspend fun setLibraryStatus(token: String) {
    // Token comes from the server; this call does not inspect it.
    Innertube.sendFeedback(token)
}
