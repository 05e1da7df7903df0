/*
 * Fetches one page of up to 200 message changes after a cursor, which is also passed to parsePage.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.people.MessageChanges

suspend fun fetchMessageChangePage(client: HappierClient, companion: MessageChanges.Companion, after: Long): MessageChanges.Page {
    // A preview client gets an empty page built with false and the unchanged cursor.
    if (client.isPreview()) return MessageChanges.Page(emptyList(), false, after)
    val path = "/v1/zenmerex/message-changes?after=$after&limit=200"
    return companion.parsePage(client.get(path), after)
}
