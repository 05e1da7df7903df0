/*
 * Finds Codex chats whose title marks them as guardian reviews of another agent's request, proves
 * each one, and archives it. `sweep` filters the client's session map into candidates. Each
 * candidate is proven in one of three ways: by provenance metadata, by a transcript read from the
 * machine through `isNativeReview`, or by the relay's rows. Each proven session is re-read, given
 * a marker in its metadata, and archived through the client's auto-archive. `checkedSeq` is shared
 * between these steps and holds the last sequence found not to be a review, so unchanged chats are
 * not fetched again.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.CodexGuardianReview
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.obj
import java.util.concurrent.CancellationException

class GuardianSessions(
    private val client: HappierClient,
) {
    /**
     * Classifies a machine-side native session: metadata proves it at once; otherwise the title
     * must start with the review prefix and the whole transcript must pass
     * `CodexGuardianReview.legacy`. Any other provider, and any failed call, gives false.
     */
    suspend fun isNativeReview(
        machineId: String,
        session: HappierClient.NativeSession,
    ): Boolean {
        if (session.providerId != "codex") return false
        if (CodexGuardianReview.hasMetadata(session.details)) return true
        // The cheap title check runs before the machine call, so most sessions never reach the
        // RPC.
        if (!session.title.startsWith("The following is the Codex agent history whose request action you are assessing.")) {
            return false
        }
        return try {
            val response = client.machineRpc(
                machineId,
                "daemon.directSessions.transcript.page",
                jsonOf(
                    "machineId" to machineId,
                    "providerId" to session.providerId,
                    "remoteSessionId" to session.remoteSessionId,
                    "source" to session.source,
                    "direction" to "older",
                ),
            )
            // Only a complete, untruncated transcript can be classified.
            if (response.get("ok").bool != true ||
                response.get("hasMore").bool != false ||
                response.get("truncated").bool == true
            ) {
                false
            } else {
                // Each item's `raw` object is what gets classified; items without one are dropped
                // rather than failing the check.
                val items =
                    response.get("items").arr.orEmpty().mapNotNull { element ->
                        element.get("raw").obj
                    }
                CodexGuardianReview.legacy(session.title, items)
            }
        } catch (error: Exception) {
            // Cancellation is rethrown so a cancelled sweep stops instead of reading as "not a
            // review".
            if (error is CancellationException) throw error
            AppLog.w(TAG, "native review classification unavailable", error)
            false
        }
    }

    suspend fun sweep() {
        // Sessions with provenance metadata are always taken. Others need an imported id and the
        // review title, and must be either direct (checked on the machine each time) or changed
        // since they were last found not to be reviews.
        val candidates =
            client.sessions.value.values.filter { session ->
                if (session.agent != AgentKind.codex) return@filter false
                val importedId = CodexGuardianReview.importedId(session.metadata)
                if (CodexGuardianReview.hasMetadata(session.metadata)) {
                    true
                } else {
                    importedId != null &&
                        session.title.startsWith("The following is the Codex agent history whose request action you are assessing.") && (
                            session.isDirect || checkedSeq[session.id] != session.seq
                        )
                }
            }
        for (session in candidates) {
            try {
                val importedId = CodexGuardianReview.importedId(session.metadata)
                val withProvenance = CodexGuardianReview.hasMetadata(session.metadata)
                // The proof source goes into the marker and decides below whether the session must
                // be unchanged since it was checked.
                val proofSource = if (withProvenance) "sessionMeta" else "legacyTranscript"
                val shouldArchive =
                    if (withProvenance) {
                        true
                    } else {
                        val machineId = session.machineId
                        if (session.isDirect && machineId != null && importedId != null) {
                            // When the metadata names no source, the user's Codex home is assumed.
                            val source = session.metadata.get("directSessionV1")
                                .get("source")
                                .obj
                                ?: jsonOf("kind" to "codexHome", "home" to "user")
                            isNativeReview(
                                machineId,
                                HappierClient.NativeSession(
                                    "codex",
                                    importedId,
                                    session.title,
                                    session.updatedAt,
                                    null,
                                    session.path,
                                    source,
                                ),
                            )
                        } else {
                            // Reads one page after seq 0, which is up to 100 rows from the oldest.
                            // If more rows remain, the transcript is incomplete, it counts as not
                            // proven, and it is remembered in `checkedSeq`.
                            val (messages, hasMore) = client.fetchRows(session.id, 0L)
                            if (hasMore) {
                                false
                            } else {
                                val items =
                                    messages
                                        .sortedBy { it.seq }
                                        .mapNotNull { row -> row.body }
                                CodexGuardianReview.legacy(session.title, items)
                            }.also { legacy ->
                                // Remember non-reviews so the same sequence isn't fetched again.
                                if (!legacy) checkedSeq[session.id] = session.seq
                            }
                        }
                    }
                if (!shouldArchive) continue
                // The session is read fresh from the relay, so one deleted meanwhile (null) is
                // skipped.
                val current = client.refreshSession(session.id) ?: continue
                // A legacy transcript proof only holds if the session is unchanged since it was checked.
                if (proofSource == "legacyTranscript" &&
                    (
                        current.seq != session.seq ||
                            current.title != session.title ||
                            CodexGuardianReview.importedId(current.metadata) != importedId
                    )
                ) {
                    continue
                }
                // The marker is written only once; `updateMetadata` retries when another writer's
                // version clashes.
                if (!CodexGuardianReview.marked(current.metadata)) {
                    client.updateMetadata(session.id) {
                        CodexGuardianReview.withMarker(it, importedId, proofSource)
                    }
                }
                // The session is read again after the metadata write, so the archive decision sees
                // its newest state.
                val latest = client.refreshSession(session.id) ?: continue
                if (latest.archivedAt != null || AutoArchive.keeps(latest)) continue
                client.autoArchive.stopAndArchive(session.id)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                AppLog.w(TAG, "archive guardian ${session.id}", error)
            }
        }
    }

    companion object {
        private const val TAG = "GuardianSessions"
    }

    /**
     * Lives only as long as this instance; the client's `start` builds a new one for its single
     * sweep.
     */
    private val checkedSeq = mutableMapOf<String, Long>()
}
