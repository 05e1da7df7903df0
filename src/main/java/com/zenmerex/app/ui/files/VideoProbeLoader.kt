/*
 * Probes a local video file by passing it straight to VideoCovers.of.
 */
package com.zenmerex.app.ui.files

import com.zenmerex.app.ui.video.VideoCovers
import com.zenmerex.app.ui.video.VideoProbe

import java.io.File

internal suspend fun probeLocalFile(here: File): VideoProbe? =
    VideoCovers.of(here)
