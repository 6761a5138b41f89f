package com.music.bitchord.ui.screens

import android.content.Context
import com.music.bitchord.R

/** "N months of listening", in the plural form [count] needs. */
internal fun countOfMonths(context: Context, count: Int): String =
    context.resources.getQuantityString(R.plurals.listening_month_count, count, count)
