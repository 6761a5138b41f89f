/*
 * Function object that forwards a MoodGenre unchanged to MainViewModel.openMoodGenre when invoked.
 */
package com.music.bitchord

import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.ui.MainViewModel

internal class OpenMoodGenreAction(private val viewModel: MainViewModel) : (MoodGenre) -> Unit {
    override fun invoke(genre: MoodGenre) = viewModel.openMoodGenre(genre)
}
