/*
 * Wraps the card and problem states in a callable object, so each raw string passed in goes on to
 * addFriendSheetConsider along with both states.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.people.FriendInvite

internal class AddFriendSheetConsiderRef(
    private val card: MutableState<FriendInvite.Card?>,
    private val problem: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(raw: String) {
        addFriendSheetConsider(card, problem, raw)
    }
}
