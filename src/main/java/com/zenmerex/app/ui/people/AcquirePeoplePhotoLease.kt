package com.zenmerex.app.ui.people

import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.acquireMedia

/**
 * The full file of a people photo through its media target (the repository has no MP4 preference
 * to ask for, so a GIF comes as the GIF).
 */
internal suspend fun acquirePeoplePhotoLease(mediaTarget: FileTarget): MediaLease = acquireMedia(
    target = mediaTarget,
    files = null,
    maxEdgePx = 1280,
)
