package com.zenmerex.app.ui.people

import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.acquireMedia

/**
 * Unlike peoplePhotoImage, this always prefers MP4, whether or not the file is a GIF.
 */
internal suspend fun acquirePeoplePhotoLease(mediaTarget: FileTarget): MediaLease = acquireMedia(
    target = mediaTarget,
    onProgress = null,
    preferMp4 = true,
    downscaleTargetPx = 1280,
)
