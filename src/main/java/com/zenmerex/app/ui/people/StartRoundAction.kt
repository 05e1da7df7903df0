/*
 * Captures everything peopleChatContentStartRound needs, so starting a round becomes a plain
 * no-argument callback. All nine constructor values are forwarded unchanged and in the same order
 * on every invocation.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.video.RoundCamera

/** Ссылка на startRound с захваченным состоянием чата. */
private class StartRoundAction(
    private val sheetUi: PeopleChatSheetUi,
    private val chatLife: RecordLife,
    private val ui: PeopleChatUi,
    private val camera: RoundCamera,
    private val registry: ChatRegistry,
    private val picker: PeoplePicker,
    private val sessionId: String,
    private val replyTo: MutableState<ReplyRef?>,
    private val outbox: PeopleOutbox,
) : () -> Unit {
    /**
     * The values are fixed at construction, so a different session or chat needs a new instance.
     */
    override fun invoke() =
        peopleChatContentStartRound(sheetUi, chatLife, ui, camera, registry, picker, sessionId, replyTo, outbox)
}
