/*
 * Fixes a reaction's target and emoji now; the client and id arrive when it runs.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.Reactions
import com.zenmerex.app.core.sync.HappierClient

internal fun reactionPick(target: Reactions.Target, emoji: String): suspend (HappierClient, String) -> Unit {
    return { client, id -> client.react(id, target, emoji) }
}
