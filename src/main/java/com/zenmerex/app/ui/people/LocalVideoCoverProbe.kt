/*
 * Delegates to VideoCovers.of, passing its nullable VideoProbe result straight back.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.video.VideoCovers
import com.zenmerex.app.ui.video.VideoProbe

import java.io.File

internal suspend fun localVideoCoverProbe(file: File): VideoProbe? =
    VideoCovers.of(file)
