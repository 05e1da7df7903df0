package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.ui.video.VideoCovers
import com.zenmerex.app.ui.video.VideoProbe

/** Probes the clip held by [lease]. */
internal suspend fun probeLease(lease: MediaLease): VideoProbe? = VideoCovers.of(lease.file)
