package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.people.MessageChanges

// Report the purged batch and parse the changes the server hands back.
// A preview client never reaches the network.
suspend fun HappierClient.purgedMessageChanges(
    parser: MessageChanges.Companion,
    sid: String,
    batch: String,
): List<MessageChanges.Change> {
    if (isPreview()) return previewPurged(sid, batch)
    // Uses the same endpoint as the restored report; only "kind" distinguishes them.
    val body = jsonOf("kind" to "purged", "batch" to batch)
    val res = post("/v1/zenmerex/sessions/$sid/message-changes", body)
    // A null from getArr yields no changes, and unparsable entries are dropped individually.
    return (res["changes"].getArr() ?: emptyList()).mapNotNull { parser.parseChange(it) }
}
