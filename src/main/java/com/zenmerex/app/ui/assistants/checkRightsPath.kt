/*
 * Runs the folder rights check and stores its outcome in Compose state, then clears the checking
 * flag.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun checkRightsPath(
    client: HappierClient,
    session: SessionInfo,
    path: String,
    places: List<RightsPlace>,
    supported: Boolean,
    result: MutableState<RightsFolderResult?>,
    checking: MutableState<Boolean>,
) {
    result.value = checkRightsFolder(client, session, path, places, supported)
    // Cleared only after the result is stored.
    checking.value = false
}
