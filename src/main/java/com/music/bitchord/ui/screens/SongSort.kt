package com.music.bitchord.ui.screens

/**
 * Song order choices: the default order, or by title ascending or descending.
 */
enum class SongSort { DEFAULT, TITLE_ASC, TITLE_DESC }
