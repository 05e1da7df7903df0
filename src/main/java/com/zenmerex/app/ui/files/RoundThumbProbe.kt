package com.zenmerex.app.ui.files

import com.zenmerex.app.ui.video.VideoCovers
import com.zenmerex.app.ui.video.VideoProbe

import java.io.File

/**
 * Same lookup as probeLocalFile; both defer entirely to VideoCovers.of.
 */
internal suspend fun probeVideo(here: File): VideoProbe? = VideoCovers.of(here)
