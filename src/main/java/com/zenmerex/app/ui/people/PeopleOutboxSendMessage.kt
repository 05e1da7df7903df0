/*
 * Forwards one outgoing People message, with its reply reference, file refs, caption and optional
 * entities, to the client.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonElement

/** Hands one outgoing People message to the client. */
class PeopleOutboxSendMessage(
    private val client: HappierClient,
) {
    suspend operator fun invoke(
        sessionId: String,
        peerId: String,
        text: String,
        replyRef: ReplyRef?,
        files: List<PeopleFiles.Ref>,
        caption: String,
        entities: Map<String, JsonElement>?,
    ) {
        // Passes every argument unchanged, in the same order; any exception from the client
        // reaches the caller.
        client.sendPeopleMessage(sessionId, peerId, text, replyRef, files, caption, entities)
    }
}
