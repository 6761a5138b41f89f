/*
 * Binds one shelf item to the long-press callback as a no-argument handler.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.ShelfItem

internal class HeroShelfItemLongPress(
    private val onItemLongPress: (ShelfItem) -> Unit,
    private val item: ShelfItem,
) : () -> Unit {
    override fun invoke() = onItemLongPress(item)
}
