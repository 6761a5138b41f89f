package com.music.bitchord.download

import com.music.bitchord.data.model.Song
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** The downloads asked for since launch, in order: what the download manager sheet lists. */
object DownloadSession {
    /** One row: the [song] (retitled once prepared), the collection it was downloaded [from], and its [state]. */
    data class Item(val videoId: String, val song: Song, val from: SavedCollection?, val state: DownloadState)

    private val _items = MutableStateFlow<List<Item>>(emptyList())
    val items: StateFlow<List<Item>> = _items

    private fun update(id: String, change: (Item) -> Item) =
        _items.update { items -> items.map { if (it.videoId == id) change(it) else it } }

    internal fun queued(song: Song, from: SavedCollection?) = _items.update { items ->
        items.filterNot { it.videoId == song.videoId } + Item(song.videoId, song, from, DownloadState.Queued)
    }

    fun running(id: String, fraction: Float) = update(id) { it.copy(state = DownloadState.Running(fraction)) }

    fun done(id: String) = update(id) { it.copy(state = DownloadState.Done) }

    internal fun failed(id: String, message: String) = update(id) { it.copy(state = DownloadState.Failed(message)) }

    /** Shows the prepared track's own title and artist for the row. */
    fun retitle(id: String, track: Song) = update(id) { it.copy(song = track) }

    internal fun remove(id: String) = _items.update { items -> items.filterNot { it.videoId == id } }

    /** Drops the finished and failed rows, keeping what is still queued or running. */
    fun clearFinished() = _items.update { items ->
        items.filter { it.state is DownloadState.Queued || it.state is DownloadState.Running }
    }
}
