package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.ShelfItem

/**
 * Binds one item to the click callback so the card gets a stable no-argument lambda.
 */
internal class ShelfItemClick(
    private val onItemClick: (ShelfItem) -> Unit,
    private val item: ShelfItem,
) : () -> Unit {
    override fun invoke() = onItemClick(item)
}
