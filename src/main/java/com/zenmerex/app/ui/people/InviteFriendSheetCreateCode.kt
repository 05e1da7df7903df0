/*
 * Requests an invite code from the client; on success it sets withCode to true and puts an updated
 * card into cardState, and on failure error gets readable text.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.FriendInvite
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun inviteFriendSheetCreateCode(
    client: HappierClient,
    card: FriendInvite.Card,
    withCode: MutableState<Boolean?>,
    cardState: MutableState<FriendInvite.Card?>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Creates an invite code and puts it, with its expiry, into the card.
    runCatching { client.createInvite("QR «Пригласить друга»") }
        .onSuccess { (code, expiresAt) ->
            withCode.value = true
            // The copy starts from the card argument, not from cardState's current value, so any
            // change made to cardState while the call ran is overwritten.
            cardState.value = card.copy(invite = code, expiresAt = expiresAt)
        }.onFailure { t -> error.value = ErrorText.of(t, "код не создан") }
    // Cleared only after the states above are set, so once busy is false the outcome is already
    // visible.
    busy.value = false
}
