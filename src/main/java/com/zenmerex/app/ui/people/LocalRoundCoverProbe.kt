/*
 * Passes the file to VideoCovers.of and returns its nullable probe unchanged.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.video.VideoCovers
import com.zenmerex.app.ui.video.VideoProbe

import java.io.File

internal suspend fun localRoundCoverProbe(file: File): VideoProbe? =
    VideoCovers.of(file)
