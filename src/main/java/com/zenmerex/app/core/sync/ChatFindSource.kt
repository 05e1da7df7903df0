package com.zenmerex.app.core.sync

/**
 * The page source behind ChatFind: newest-first pages of the session's messages.
 * Pages the warm transcript while it covers the range, else reads historyPage.
 * Either way `hasMore` tells ChatFind whether older rows remain.
 */

internal class ChatFindSource(private val client: HappierClient, private val sessionId: String) : com.zenmerex.app.core.sync.ChatFind.Source {
    override suspend fun page(beforeSeq: Long?, limit: Int): ChatFind.Page {
        val tr = client.transcript(sessionId).value
        // Warm rows are used only once the transcript has loaded, is not busy and holds rows.
        val ready = tr.loaded && !tr.busy && tr.rows.isNotEmpty()
        // Warm side only above the transcript's minSeq; deeper pages go to historyPage below.
        if (ready && (beforeSeq == null || beforeSeq > tr.minSeq)) {
            // Sorting happens before take, so the limit keeps the newest rows: seqs 2,5,7,9 with
            // limit 3 give 9,7,5.
            val warm = tr.rows.values.filter { client.relayRow(it) && (beforeSeq == null || it.seq < beforeSeq) }.sortedWith(ChatFindPageBySeqDesc<com.zenmerex.app.core.model.RawMessage>()).take(limit)
            // A full page reports that more may remain, and an empty warm result falls through to
            // historyPage.
            if (warm.isNotEmpty()) return ChatFind.Page(warm, warm.size == limit || tr.hasMoreOlder)
        }
        val raw = client.historyPage(sessionId, beforeSeq, null, limit, true)
        // Rows that decryptRow maps to null are dropped, so a page can fall short of limit while
        // hasMore still holds.
        return ChatFind.Page(raw.rows.mapNotNull { client.decryptRow(sessionId, it, false, false) }, raw.hasMore)
    }
}
