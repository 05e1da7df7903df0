/*
 * Posts a change request for a session and turns the response's changes array into parsed changes.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.people.MessageChanges
import kotlinx.serialization.json.JsonElement

suspend fun fetchMessageChanges(client: HappierClient, companion: MessageChanges.Companion, request: MessageChanges.Request): List<MessageChanges.Change> {
    // A preview client answers locally, and no request is sent.
    if (client.isPreview()) return client.previewDeleted(request)
    val response = client.post("/v1/zenmerex/sessions/${request.sessionId}/message-changes", companion.requestBody(request))
    // If getArr yields null the result is an empty list, and entries for which parseChange returns
    // null are dropped.
    return get(response, "changes").getArr()?.mapNotNull { companion.parseChange(it) } ?: emptyList()
}
