package com.zenmerex.app.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlin.ranges.coerceAtLeast

/**
 * Which watched chat has dictation under way (recording, or transcribing to
 * send afterwards) while its composer is not on screen.
 */
class AwayDictation(scope: CoroutineScope) {

    /** A chat with dictation under way, the host its composer last showed with, and whether it is still recording. */
    data class Away(
        val chat: Chat,
        val host: Any?,
        val recording: Boolean,
    )

    /** One watched chat: its dictator and its session. */
    class Chat(
        val dictator: Dictator,
        private val session: () -> String,
    ) {
        /** The session, at the moment it is asked for — not before. */
        val sessionId: String get() = session()
    }

    private val chats = MutableStateFlow(emptyList<Chat>())

    /** Per dictator: how many times its composer is on screen, and its host. */
    private val shown = MutableStateFlow(emptyMap<Dictator, Pair<Int, Any?>>())

    /**
     * Combine over an empty list never emits, so no chats map to an empty list and away still
     * settles to null. The first chat in watch order that qualifies wins.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val away: StateFlow<Away?> = chats
        .flatMapLatest { all ->
            if (all.isEmpty()) flowOf(emptyList())
            else combine(all.map { chat -> chat.dictator.state.map { chat to it } }) { it.toList() }
        }
        .combine(shown) { all, shown ->
            all.firstNotNullOfOrNull { (chat, state) ->
                val feeds = state is Dictation.Recording ||
                    (state is Dictation.Transcribing && state.sendAfter)
                val onScreen = (shown[chat.dictator]?.first ?: 0) != 0
                when {
                    onScreen -> null
                    // Recording is false here only when transcribing to send afterwards.
                    feeds -> Away(chat, shown[chat.dictator]?.second, state is Dictation.Recording)
                    else -> null
                }
            }
        }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /** Watch [dictator]'s chat. Idempotent. */
    fun watch(dictator: Dictator, session: () -> String) {
        // Chats are matched by identity, and a repeat watch keeps the first session.
        chats.update { if (it.any { w -> w.dictator === dictator }) it else it + Chat(dictator, session) }
    }

    /** Tell it a composer is on screen, and how to reach that composer's host.
     *  @return the leaving call — that chat is off screen again */
    fun show(dictator: Dictator, host: Any?): () -> Unit {
        shown.update { prior ->
            val count = (prior[dictator]?.first ?: 0) + 1
            // Two composers showing one chat give a count of 2, so one leaving keeps it on screen.
            // The newest host replaces the old one.
            prior + (dictator to (count to host))
        }
        return {
            shown.update { current ->
                val prior = current[dictator]
                // The count floors at zero, so an extra leaving call cannot make a later show read
                // as off screen. The entry and its last host are kept.
                if (prior != null) current + (dictator to ((prior.first - 1).coerceAtLeast(0) to prior.second))
                else current
            }
        }
    }
}
