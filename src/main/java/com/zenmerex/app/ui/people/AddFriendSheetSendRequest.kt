/*
 * Sends a friend request built from a card and stores the client's scan in result, and a failure
 * becomes text in problem; busy is cleared either way.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.FriendInvite
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun addFriendSheetSendRequest(
    client: HappierClient,
    card: FriendInvite.Card,
    result: MutableState<HappierClient.FriendScan?>,
    problem: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching { client.addFriendByCard(card) }
        .onSuccess { scan ->
            result.value = scan
            // Only an Added scan is recorded with FriendRequests as a sent request, and other scan
            // kinds are only stored in result.
            if (scan is HappierClient.FriendScan.Added) {
                FriendRequests.of(client).sent(scan.person.id)
            }
        }.onFailure { problem.value = ErrorText.of(it, "Заявка не отправилась") }
    busy.value = false
}
