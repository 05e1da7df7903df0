package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry

import kotlinx.serialization.json.JsonObject

/**
 * Opens chat [key] where it lives (an assistant's in Assistants, a person's or group's in People,
 * the rest in Work) as a layer over where the user stands, scrolled to message [stamp] (its seq)
 * when one is given: search results and memory traces dive into a chat this way.
 */
internal fun diveTo(
    registry: ChatRegistry,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject?>,
    assistantKey: MutableState<String?>,
    screen: MutableState<Screen>,
    space: MutableState<Space>,
    railPlace: MutableState<String>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    me: State<People.Profile?>,
    peopleKey: MutableState<String?>,
    currentKey: MutableState<String>,
    chatOpen: MutableState<Boolean>,
    returns: SnapshotStateList<Return>,
    settingsStart: MutableState<String?>,
    tabsFollow: Boolean,
    key: String,
    stamp: Long?,
) {
    layer(returns, screen, tabsFollow, space, chatOpen, currentKey, peopleKey, assistantKey, settingsStart) {
        val session = sessions.value[key]
        when {
            session != null && Assistants.isAssistant(session) -> { assistantKey.value = key; selectSpace(space, screen, Space.Assistants) }
            session != null && !Assistants.isWork(session) -> { peopleKey.value = key; selectSpace(space, screen, Space.People) }
            else -> openWorkChat(currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk, key)
        }
        railPlace.value = key
    }
    if (stamp != null) registry.forSession(key).jumpTo.value = stamp
}
