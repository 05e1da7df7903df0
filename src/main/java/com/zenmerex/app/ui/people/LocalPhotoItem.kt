/*
 * Composable item renderer that maps a list position to a draft photo file and draws it with
 * LocalPhoto.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.zenmerex.app.ui.chat.AttachmentDraft

/** Фото черновика по индексу — из локального файла. */
private class LocalPhotoItem(private val photos: List<AttachmentDraft>) :
    @Composable (Int, Modifier) -> Unit {
    /**
     * index must lie within photos; an out-of-range index throws IndexOutOfBoundsException.
     */
    @Composable
    override fun invoke(index: Int, modifier: Modifier) = LocalPhoto(photos[index].file, modifier)
}
