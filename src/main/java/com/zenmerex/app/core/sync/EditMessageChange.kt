/*
 * Posts a message edit to its session's message-changes endpoint and parses the answer against
 * that edit.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.people.MessageChanges

suspend fun editMessageChange(client: HappierClient, companion: MessageChanges.Companion, edit: MessageChanges.Edit): MessageChanges.EditAnswer {
    // A preview client answers locally, and no request is sent.
    if (client.isPreview()) return client.previewEdited(edit)
    val response = client.post("/v1/zenmerex/sessions/${edit.sessionId}/message-changes", companion.editBody(edit))
    return companion.parseEditAnswer(response, edit)
}
