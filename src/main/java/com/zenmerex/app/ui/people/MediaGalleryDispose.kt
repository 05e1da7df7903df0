/*
 * When the Compose effect is disposed, this cancels the shared gallery of the chat media UI.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.DisposableEffectResult

class MediaGalleryDispose(
    private val mediaUi: PeopleChatMediaUi,
) : DisposableEffectResult {
    override fun dispose() = cancelSharedGallery(mediaUi)
}
