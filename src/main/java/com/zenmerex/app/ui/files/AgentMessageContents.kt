/*
 * Builds the message contents for an agent session inside Compose and rebuilds them through a
 * per-session worker whenever an input changes. First, the outgoing file references in agent text
 * are checked on the session's machine. Transient failures are retried with backoff, and the
 * confirmed files and a resolved flag then feed the build lambda. Each result is paired with the
 * lambda that produced it, so the caller can learn whether the shown contents match the current
 * inputs. Results for another session, account or server are dropped.
 */
package com.zenmerex.app.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.contracts.ChatKind
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.KnownMessageFile
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.model.MessageContentWorker
import com.zenmerex.app.core.model.MessageFileContext
import com.zenmerex.app.core.model.MessageSenders
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.outbox.SendBackoff
import com.zenmerex.app.core.outbox.SendErrors
import com.zenmerex.app.core.outbox.SendFailure
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.sync.RpcException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Returns null in three cases: before the first build finishes, when sessionId is null, or when
 * the newest result belongs to a different chat, account or server.
 */
@Composable
fun rememberAgentMessageContents(
    client: HappierClient,
    sessionId: String?,
    items: List<ChatItem>,
    rows: Collection<RawMessage>,
    context: FileContext,
    agentName: String,
    onCurrent: (Boolean) -> Unit = {},
): SessionMessageContents? {
    val scope = rememberCoroutineScope()
    val account = remember(client) { AccountRef.fromCredentials(client.creds) }
    val sessions by client.sessions.collectAsState()
    val senderAccountSettings by client.accountSettings.collectAsState()
    val messageVersions by client.messageChanges.versions.collectAsState()
    // The worker is keyed on client and sessionId, so a session switch starts a fresh worker, and
    // DisposableEffect closes the old one. Its value pairs a build lambda with that lambda's
    // result.
    val contentWorker = remember(client, sessionId) {
        MessageContentWorker<Pair<Any, SessionMessageContents?>?>(scope, null)
    }
    DisposableEffect(contentWorker) {
        onDispose { contentWorker.close() }
    }
    // Takes the refs of every AgentText item, resolves them against cwd, skips refs that give no
    // outgoing path and removes duplicates.
    val outgoingPaths = remember(items, context.cwd) {
        items.filterIsInstance<ChatItem.AgentText>()
            .flatMap { it.refs }
            .mapNotNull { ref -> MediaRefs.outgoingPath(ref, context.cwd) }
            .distinct()
    }
    // Holds the paths whose check has settled and the files confirmed to exist. It stays null
    // until the first pass ends and resets when client or context changes.
    val outgoingProof = remember(client, context) {
        mutableStateOf<Pair<List<String>, List<KnownMessageFile>>?>(null)
    }
    // Stat each outgoing path on the machine, retrying transient failures with backoff.
    LaunchedEffect(client, context, outgoingPaths) {
        // Confirmed files collect here across retry passes, keyed by the requested path, so files
        // found in earlier passes are kept.
        val existing = LinkedHashMap<String, KnownMessageFile>()
        var pending = outgoingPaths
        var attempt = 0
        val machineId = context.machineId
        while (machineId != null) {
            val retry = mutableListOf<String>()
            for (path in pending) {
                try {
                    val stat = client.mediaRepository.stat(
                        FileTarget(machineId, path, sessionId),
                    ) ?: continue
                    if (stat.isDir) continue
                    existing[path] = KnownMessageFile(
                        path = stat.path,
                        name = stat.name,
                        sizeBytes = stat.size,
                        modified = stat.modified,
                    )
                } catch (caught: Exception) {
                    // Rethrows if this effect was cancelled. Any other cancellation is rethrown
                    // too, except a timeout, which is handled like an ordinary failure.
                    currentCoroutineContext().ensureActive()
                    when (caught) {
                        is CancellationException -> {
                            if (caught !is TimeoutCancellationException) throw caught
                        }
                    }
                    val status = caught as? RpcException
                    // Errors where the machine was not reached are always retried. Any other error
                    // drops the path if it reads as missing or is not a transient send failure.
                    val machineNotFound = MachineRetry.notReached(caught) ||
                        status?.code == "machine_not_found"
                    val definitelyMissing = !machineNotFound && (
                        FileErrors.isMissing(caught) ||
                            SendErrors.classify(caught) != SendFailure.Transient
                        )
                    if (!definitelyMissing) retry += path
                    AppLog.w(
                        "Media",
                        "outgoing file verification failed " +
                            "(${caught::class.simpleName}); retry=${!definitelyMissing}",
                    )
                }
            }
            // For example, with paths [a, b, c] and b to retry, the proof records [a, c].
            val proofStable = outgoingPaths.filterNot { it in retry }
            outgoingProof.value = proofStable to existing.values.toList()
            if (retry.isEmpty()) return@LaunchedEffect
            pending = retry
            // attempt counts 1, 2, … across passes, so each wait follows SendBackoff's schedule.
            attempt++
            delay(SendBackoff.delayMs(attempt))
        }
        outgoingProof.value = outgoingPaths to existing.values.toList()
    }
    val outgoingFiles = outgoingProof.value?.second ?: emptyList<KnownMessageFile>()
    // Resolved only when the settled list equals outgoingPaths in the same order, that is, after a
    // pass with no retries or when there is no machine.
    val outgoingReferencesResolved =
        if (outgoingPaths.isEmpty()) true else outgoingProof.value?.first == outgoingPaths
    // Any key change creates a new lambda instance, and its identity marks which inputs a result
    // came from.
    val build: suspend () -> SessionMessageContents? = remember(
        client,
        sessionId,
        account,
        items,
        rows,
        context,
        outgoingFiles,
        outgoingReferencesResolved,
        agentName,
        sessions,
        senderAccountSettings,
        messageVersions,
    ) {
        suspend {
            if (sessionId == null) {
                null
            } else {
                // A session missing from the sessions map is treated as a Work chat.
                val chat = chatRef(sessions, account, sessionId)
                    ?: ChatRef(account, ChatKind.Work, sessionId)
                SessionMessageContents.agent(
                    chat = chat,
                    context = MessageFileContext(
                        machineId = context.machineId,
                        cwd = context.cwd,
                        home = context.home,
                    ),
                    items = items,
                    rows = rows,
                    knownFiles = outgoingFiles,
                    fileReferencesResolved = outgoingReferencesResolved,
                    agentName = agentName,
                    userAuthor = { row ->
                        val label = row.from
                            ?.let { MessageSenders.label(it, sessions, senderAccountSettings) }
                        (label ?: "Вы") to (label == null)
                    },
                    sourceChat = { id -> chatRef(sessions, account, id) },
                    mutationVersion = messageVersions[sessionId] ?: 0L,
                ) { address -> client.messageChanges.isGone(sessionId, address.relayId, address.localId) }
            }
        }
    }
    LaunchedEffect(contentWorker, build) {
        // The result is stored together with the lambda that produced it.
        contentWorker.submit { build to build() }
    }
    val current = contentWorker.value.collectAsState().value
    // Uses reference equality, so it is true only when the shown result came from the latest
    // lambda.
    SideEffect { onCurrent(current?.first === build) }
    return current
        ?.second
        ?.takeIf {
            it.chat.id == sessionId &&
                it.chat.accountId == account.id &&
                it.chat.server == account.server
        }
}

private fun chatRef(
    sessions: Map<String, SessionInfo>,
    account: AccountRef,
    id: String,
): ChatRef? {
    // An unknown session id gives null. The People check runs before the Assistant check, and
    // every other session is Work.
    val session = sessions[id] ?: return null
    val kind = when {
        People.isChat(session) -> ChatKind.People
        Assistants.isAssistant(session) -> ChatKind.Assistant
        else -> ChatKind.Work
    }
    return ChatRef(account, kind, id)
}
