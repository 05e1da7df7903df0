package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.ChatSharedMedia
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

/** Builds the chat's shared media from the message snapshot, stopping once the coroutine is cancelled. */
suspend fun buildSharedMediaAction(
    messageContents: SessionMessageContents,
    snapshotMessages: List<People.Message>,
    previous: ChatSharedMedia,
): ChatSharedMedia {
    // The context is captured so the plain check lambda can test for cancellation.
    val context = coroutineContext
    // The check throws CancellationException once the job is cancelled, which stops the build.
    return ChatSharedMedia.people(messageContents, snapshotMessages, previous) { context.ensureActive() }
}
