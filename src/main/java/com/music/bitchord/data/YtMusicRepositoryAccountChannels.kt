/*
 * Collects account channels from accounts_list, using the account switcher when that source fails
 * or parses to an empty list.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.AccountChannel

suspend fun accountChannels(): List<AccountChannel> {
        // Any exception from the request or the parse is logged and becomes an empty list, but the
        // switcher call below is not guarded.
        val fromAccountsList =
                runCatching {
                            InnertubeParser.parseAccountChannels(Innertube.accountsList())
                        }
                        .onFailure { DebugLog.w("BitChord", "accounts_list unavailable: ${it.message}") }
                        .getOrDefault(emptyList())
        if (fromAccountsList.isNotEmpty()) return fromAccountsList
        // Fall back to the account switcher when accounts_list gives nothing.
        return InnertubeParser.parseAccountChannels(Innertube.accountSwitcher())
    }
