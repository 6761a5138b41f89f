/*
 * Fetches the account menu and parses it into an Account, throwing when parsing yields null.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.Account

suspend fun account(): Account =
        InnertubeParser.parseAccount(Innertube.accountMenu()) ?: error("No account details")
