package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.video.TranscribeAt

/** Кружок черновика — из локального файла; модификатор и TranscribeAt не используются. */
private class LocalRoundItem(private val draft: AttachmentDraft) :
    @Composable (Modifier, TranscribeAt) -> Unit {
    /**
     * modifier and transcribeAt exist only to match the function type; LocalRound receives just
     * the draft's file and name.
     */
    @Composable
    override fun invoke(modifier: Modifier, transcribeAt: TranscribeAt) =
        LocalRound(draft.file, draft.name)
}
