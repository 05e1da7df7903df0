/*
 * Supplies the action list for one attached file in a message. While the message is still
 * preparing there are no actions. Otherwise the list holds a save action and a forward action, and
 * either one is left out when its builder returns null.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.MessageAction

internal class MessageActionsProvider(
    private val preparing: Boolean,
    private val file: PeopleFiles.Ref,
    private val message: People.Message,
    private val savedMap: State<Map<String, String>>,
    private val saving: SnapshotStateList<PeopleSave>,
    private val ui: PeopleChatUi,
    private val forged: Set<String>,
    private val messageContents: SessionMessageContents,
    private val client: HappierClient,
    private val peerName: String,
) : () -> List<MessageAction> {
    /**
     * Checked on every call, but `preparing` is a constructor value, so a provider built while
     * preparing always returns an empty list.
     */
    override fun invoke(): List<MessageAction> = if (preparing) {
        emptyList()
    } else {
        // Order is save first, then forward. `listOfNotNull` drops an unavailable action, so the
        // result has zero, one or two entries.
        listOfNotNull(
            peopleChatSaveAction(savedMap, saving, ui, file, message.id),
            peopleChatForwardAction(forged, messageContents, client, peerName, ui, file, message),
        )
    }
}
