/*
 * Hands auto-speak decisions to ChatController, wrapping the State holders in lambdas so the
 * controller reads their values when it decides, not when this call is made.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.notify.ForegroundChat

fun autoSpeakAction(
    controller: ChatController, speechSurface: Any?, liveItems: List<ChatItem>, session: SessionInfo?,
    autoSpeak: Boolean, onScreen: Boolean, speechReady: Boolean,
    speechReadyNow: State<Boolean>, speechVisible: State<Boolean>, visibilityNow: State<(() -> Boolean)?>,
) {
    // A null session passes a null seq, and speaking also needs speechVisible to be true.
    controller.autoSpeak(speechSurface, liveItems, session?.seq, autoSpeak, onScreen, speechReady,
        isReady = { speechReadyNow.value },
        // без своей проверки видимости решает ForegroundChat
        shouldSpeak = { speechVisible.value && (visibilityNow.value?.invoke() ?: ForegroundChat.canRead()) })
}
