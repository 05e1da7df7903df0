/*
 * Returns a lazy-list item lambda that renders the chat at a given index of items as a
 * PeopleChatListRow. Its title comes from OwnAssistants.chatTitle with the signed-in profile id
 * and the names map, read from State values so changes recompose the row; row errors go to the
 * shared ownError state.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.people.PeopleChatListRow

/** One chat row of the assistants list, for the chat at index i of [items]. */
@Suppress("CognitiveComplexMethod")
@Composable
internal fun AssistantChatItem(
    items: List<SessionInfo>, client: HappierClient, prefs: AppPrefs,
    current: String, onOpenChat: (SessionInfo) -> Unit,
    me: State<People.Profile?>, names: State<Map<String, String>>,
    ownError: MutableState<String?>,
): @Composable LazyItemScope.(Int) -> Unit = @Composable fun LazyItemScope.(i: Int) {
    // An index outside items throws, so callers must pass the list's own indices.
    val info = items[i]
    val ownerId = me.value?.id
    val title = OwnAssistants.chatTitle(info, ownerId, names.value)
    PeopleChatListRow(
        client, info, title, prefs, selected = info.id == current,
        onError = { ownError.value = it },
        onClick = { onOpenChat(info) },
    )
}
