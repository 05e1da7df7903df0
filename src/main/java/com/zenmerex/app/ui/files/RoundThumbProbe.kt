package com.zenmerex.app.ui.files

import com.zenmerex.app.ui.video.VideoCovers
import com.zenmerex.app.ui.video.VideoProbe

import java.io.File

/**
 * Same lookup as loadVideoProbe; both defer entirely to VideoCovers.of.
 */
private suspend fun roundThumbProbe(here: File): VideoProbe? = VideoCovers.of(here)
