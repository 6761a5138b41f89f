/*
 * Suspending pass-through to AppUpdateChecker.downloadApk, returning whatever that call returns.
 */
package com.music.bitchord

import android.content.Context
import com.music.bitchord.data.AppUpdateChecker

internal suspend fun downloadAppUpdate(context: Context) = AppUpdateChecker.downloadApk(context)
