package com.zenmerex.app.ui.people

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The chat's ⋮ menu: whether it is open and the error its last action (block, delete, mute) left. */
class PeopleChatSheetUi {
    var open by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    fun setActionError(text: String?) { error = text }
}

/** Leaves the chat after a menu action took it away: the menu closes, then the chat. */
fun peopleChatLeave(onBack: () -> Unit, onMenu: () -> Unit) {
    onMenu()
    onBack()
}

/**
 * Turns the chat's notifications off when [muted] is false, back on when true; the wanted state
 * shows at once and goes back if the account settings refuse it.
 */
internal fun toggleMute(ui: PeopleChatUi, muted: Boolean, scope: CoroutineScope, sheetUi: PeopleChatSheetUi, client: HappierClient, sessionId: String) {
    val info = client.sessions.value[sessionId] ?: return
    ui.muteWanted = !muted
    ui.muteWriting = true
    scope.launch {
        setChatMuted(client, info, muted) { sheetUi.setActionError(it) }
        ui.muteWriting = false
        ui.muteWanted = null
    }
}

/** Starts a voice note; the live talks give the microphone up first, as for a dictation. */
internal fun startVoice(ui: PeopleChatUi, recorder: PeopleRecorder, registry: ChatRegistry?) {
    ui.recordNote = null
    registry?.talks?.takeMicrophone()
    recorder.start()
}

/** Drops the voice note being recorded, and what the menu last said. */
internal fun cancelVoice(recorder: PeopleRecorder, sheetUi: PeopleChatSheetUi) {
    recorder.cancel()
    sheetUi.setActionError(null)
}
