/*
 * Returns the given stream as is; it suspends but does no work.
 */
package com.music.bitchord.playback

import com.music.bitchord.data.sources.SourceStream

private suspend fun quickStream(stream: SourceStream): SourceStream = stream
