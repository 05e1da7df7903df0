/*
 * Supplies the long-press action list for one photo. Each invoke builds a new list, adds the save
 * action and then the forward action, and includes each one only when its builder returns
 * non-null. While preparing, the list is empty. The menu order therefore follows the order of
 * these calls, with save first.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.MessageAction

/**
 * Long-press actions for a photo in the People timeline: save and forward, or none while the
 * chat is still preparing.
 */
internal class PhotoMessageActions(
    private val preparing: Boolean,
    private val ref: PeopleFiles.Ref,
    private val message: People.Message,
    private val savedMapState: State<Map<String, String>>,
    private val saving: SnapshotStateList<PeopleSave>,
    private val ui: PeopleChatUi,
    private val forged: Set<String>,
    private val messageContents: SessionMessageContents,
    private val client: HappierClient,
    private val peerName: String,
) : () -> List<MessageAction> {
    override fun invoke(): List<MessageAction> = buildList {
        // return@buildList exits only the builder lambda, so invoke still returns the list, which
        // is empty at this point.
        if (preparing) return@buildList
        // The save builder reads savedMapState and saving, so a null from it leaves only the
        // forward action in the result.
        saveAction(savedMapState, saving, ui, ref, message.id)?.let { add(it) }
        forwardAction(forged, messageContents, client, peerName, ui, ref, message)?.let { add(it) }
    }
}
