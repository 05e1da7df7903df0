package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.people.MessageChanges

// A preview client never reaches the network.
suspend fun HappierClient.restoredMessageChanges(
    parser: MessageChanges.Companion,
    sid: String,
    batch: String,
): List<MessageChanges.Change> {
    if (isPreview()) return previewRestored(sid, batch)
    // Report the restored batch and parse the changes the server hands back.
    val body = jsonOf("kind" to "restored", "batch" to batch)
    // Uses the same endpoint as the purged report; only "kind" distinguishes them.
    val res = post("/v1/zenmerex/sessions/$sid/message-changes", body)
    // A null from getArr yields no changes, and entries that parseChange returns null for are
    // dropped without failing the batch.
    return (res["changes"].getArr() ?: emptyList()).mapNotNull { parser.parseChange(it) }
}
