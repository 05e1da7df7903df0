/*
 * Asks the client for a chat with the given person and hands its result to onOpenChat, and any
 * thrown failure becomes readable text in problem instead.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun addFriendSheetOpenChat(
    onOpenChat: (String) -> Unit,
    client: HappierClient,
    p: People.Person,
    problem: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        onOpenChat(client.peopleChat(p))
    } catch (t: Throwable) {
        problem.value = ErrorText.of(t, "Чат не открылся")
    }
    // Runs after both outcomes because the catch takes every Throwable, so busy is always cleared.
    busy.value = false
}
