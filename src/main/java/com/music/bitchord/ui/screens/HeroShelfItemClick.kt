/*
 * Binds one shelf item to the click callback as a no-argument handler.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.ShelfItem

internal class HeroShelfItemClick(
    private val onItemClick: (ShelfItem) -> Unit,
    private val item: ShelfItem,
) : () -> Unit {
    override fun invoke() = onItemClick(item)
}
