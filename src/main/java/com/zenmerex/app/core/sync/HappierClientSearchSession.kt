/*
 * Searches one session's recent messages for the given terms. It fetches pages from the server
 * newest first, decrypts each row and passes the decrypted rows to matchRows, which adds hits to
 * out. Each later page is requested before the lowest seq of the previous one. Any exception stops
 * the search and comes back as a failed Result.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getObj

internal suspend fun HappierClient.searchSessionMessages(
    sid: String, terms: List<String>, out: MutableList<HappierClient.SearchHit>,
): Result<Unit> = runCatching {
    // Runs before the first page is fetched, so a failure here fails the whole search with no rows
    // matched.
    ensureSessionCipher(sid)
    var beforeSeq: Long? = null
    // Pages backwards through at most 3 pages of 150 messages each.
    for (page in 0 until 3) {
        // The first page has no cursor; later pages use the lowest seq seen so far, so a beforeSeq
        // of 420 adds "&beforeSeq=420".
        val after = beforeSeq?.let { "&beforeSeq=$it" }.orEmpty()
        val meta = get("/v1/sessions/$sid/messages?limit=150$after")
        val raw = meta["messages"].getArr().orEmpty()
        val rows: List<RawMessage> = raw
            .mapNotNull { el -> el.getObj()?.let { decryptRow(sid, it, withTrace = false) } }
        matchRows(sid, rows, terms, out)
        // Counts raw rows, not decrypted ones: a page of 90 means the server had no older
        // messages, so paging stops.
        if (raw.size < 150) break
        // Rows may hold fewer than 150 when some fail to decrypt.
        beforeSeq = rows.minOfOrNull { it.seq } ?: break
    }
}
