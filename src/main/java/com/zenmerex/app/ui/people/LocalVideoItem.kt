/*
 * Turns one attachment draft into a composable slot that takes only a Modifier and draws the cover
 * with LocalVideoCover.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.zenmerex.app.ui.chat.AttachmentDraft

/** Обложка видео черновика — из локального файла. */
private class LocalVideoItem(private val draft: AttachmentDraft) :
    @Composable (Modifier) -> Unit {
    /**
     * Only the modifier varies between calls; file and name come from the captured draft.
     */
    @Composable
    override fun invoke(modifier: Modifier) = LocalVideoCover(draft.file, draft.name, modifier)
}
