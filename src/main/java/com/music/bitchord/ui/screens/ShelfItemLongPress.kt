package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.ShelfItem

/**
 * Binds one item to the long-press callback for a stable no-argument lambda.
 */
internal class ShelfItemLongPress(
    private val onItemLongPress: (ShelfItem) -> Unit,
    private val item: ShelfItem,
) : () -> Unit {
    override fun invoke() = onItemLongPress(item)
}
