package com.music.bitchord.ui.screens

import com.music.bitchord.data.sources.SourceConfig

/** Orders sources by the ordinal of their kind. */
internal class SourceKindComparator : Comparator<SourceConfig> {
    override fun compare(o1: SourceConfig, o2: SourceConfig): Int {
        // Follows the kind enum's declaration order; reordering its constants reorders sorted
        // sources.
        return compareValues(o1.kind.ordinal, o2.kind.ordinal)
    }
}
