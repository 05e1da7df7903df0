package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText

import java.util.HashMap
import java.util.concurrent.CancellationException

/** Reads one session's messages older than [before]. A failure other than
 * cancellation is recorded in [failed] under the session's id; [failed] is
 * shared by pages read in parallel, so writes to it are synchronized. */
internal suspend fun PeopleSearch.deepenPage(
    info: SessionInfo,
    before: Long,
    failed: HashMap<String, String>,
) {
    try {
        pageInto(info, before)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Exception) {
        synchronized(failed) { failed[info.id] = ErrorText.of(t, "не все старые сообщения прочитались") }
    }
}
