package com.music.bitchord.ui.player

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Wrapper de um [ImageBitmap] da capa usado pelo mesh.
 */
class ArtworkMesh(internal val image: ImageBitmap)
