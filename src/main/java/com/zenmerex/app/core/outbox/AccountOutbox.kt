/*
 * Builds outgoing chat messages and routes them through a per-account outbox stored in AppPrefs.
 * chatMessage turns text into an OutboxItem and picks its delivery mode and scheduled time from
 * the client's session state. sendChatMessage either queues that item in an OutboxSender or posts
 * it straight through the client. accountOutbox wires an OutboxSender to prefs-backed persistence,
 * and both its seal and send hooks choose the scheduled or the pending endpoint by deliverAt.
 * adoptOutbox merges items saved under a token key into the account's outbox, and sendChatPicture
 * stages a picture file before queueing it as a forwarded attachment.
 */
package com.zenmerex.app.core.outbox

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.auth.ServerMove
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.media.MediaMime
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.ForwardedMessage
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.VoiceTranscriber
import com.zenmerex.app.ui.chat.AgentForwardFiles
import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.spoolFile
import com.zenmerex.app.ui.people.prepareForAgent
import com.zenmerex.app.ui.people.ReadyFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.util.UUID

/** Logs when a pending post starts and when the relay acknowledges it. Only the
 *  local id is logged, never content. */
internal suspend fun <T> tracePendingPost(localId: String, post: suspend () -> T): T {
    AppLog.i("Send", "posting pending localId=$localId")
    // If post throws, the exception propagates and the acknowledgement line is never logged.
    val result = post()
    AppLog.i("Send", "relay acknowledged localId=$localId")
    return result
}

/**
 * Hashes the result of ServerMove.original(serverUrl) joined to the token by "|". It then encodes
 * the SHA-256 digest as URL-safe base64 and keeps the first 16 characters.
 */
internal fun Credentials.cacheKey(): String = B64.encUrl(
    Crypto.sha256((ServerMove.original(serverUrl) + "|" + token).encodeToByteArray()),
).take(16)

internal fun AppPrefs.adoptOutbox(account: String, tokenKey: String) {
    if (account == tokenKey) return
    val old = outbox(tokenKey) ?: return
    val pending = OutboxCodec.decode(old)
    val known = OutboxCodec.decode(outbox(account))
    val adopted = pending.filterNot { item -> known.any { it.localId == item.localId } }
    setOutbox(account, OutboxCodec.encode(known + adopted))
    setOutbox(tokenKey, null)
}

internal fun accountOutbox(
    scope: CoroutineScope,
    client: HappierClient,
    prefs: AppPrefs,
    account: String,
): OutboxSender {
    // Every read and write goes to the single account key. acceptDraft also hands draftKeys to
    // prefs in the same call.
    val persistence = object : OutboxPersistence {
        override fun load(): String? = prefs.outbox(account)
        override fun save(json: String?) = prefs.setOutbox(account, json)
        override fun acceptDraft(json: String?, draftKeys: List<String>) =
            prefs.setOutbox(account, json, draftKeys)
    }
    val spooledFiles = AgentForwardFiles(client, VoiceTranscriber(client, prefs))
    // send throws if item.sealed is null, so seal must run first. Both hooks branch on deliverAt,
    // so an item sealed as scheduled is also posted as scheduled.
    return OutboxSender(
        scope = scope,
        persistence = persistence,
        send = { item ->
            unarchiveForSend(client, item.sessionId)
            val sealed = item.sealed ?: error("Сообщение не подготовлено")
            if (item.deliverAt != null) {
                client.postScheduled(item.sessionId, sealed)
            } else {
                client.postPending(item.sessionId, sealed)
            }
        },
        seal = { item ->
            if (item.deliverAt != null) {
                client.buildScheduledBody(
                    item.sessionId, item.text, item.deliverAt, item.displayText,
                    item.extraMeta, item.localId, item.afterUsageReset,
                )
            } else {
                // Only pending bodies get homeagentSentAtV1. Because map plus keeps the right-hand
                // value, createdAt overrides any same-named key in extraMeta.
                client.buildPendingBody(
                    item.sessionId,
                    item.text,
                    item.delivery,
                    item.displayText,
                    item.extraMeta + ("homeagentSentAtV1" to JsonPrimitive(item.createdAt)),
                    item.localId,
                )
            }
        },
        prepare = spooledFiles::prepare,
    )
}

/**
 * Delivery is busy only when the session is known and currently working; otherwise it is
 * Delivery.Send. A non-null hold from limitHoldUntil becomes deliverAt and sets afterUsageReset,
 * which sends the item down the scheduled path.
 */
internal fun chatMessage(
    client: HappierClient,
    busy: Delivery,
    sessionId: String,
    words: String,
    displayText: String?,
    meta: Map<String, JsonElement>,
    localId: String = UUID.randomUUID().toString(),
    ownedFiles: List<String> = emptyList(),
    now: Long = System.currentTimeMillis(),
): OutboxItem {
    val busyRequested = client.sessions.value[sessionId]?.isWorking == true
    val hold = client.limitHoldUntil(sessionId)
    return OutboxItem(
        localId = localId, sessionId = sessionId, text = words, displayText = displayText,
        extraMeta = meta, delivery = if (busyRequested) busy else Delivery.Send,
        createdAt = now, afterUsageReset = hold != null,
        deliverAt = hold,
        ownedFiles = ownedFiles,
    )
}

/** Unarchives the session before sending when it is currently archived. */
private suspend fun unarchiveForSend(client: HappierClient, sessionId: String) {
    // Returns when the session is unknown or not archived.
    if (client.sessions.value[sessionId]?.archivedAt == null) return
    client.archive(sessionId, true, false)
}

/** Without an outbox sender, the message is sent directly through the client. */
internal suspend fun sendChatMessage(
    client: HappierClient,
    sender: OutboxSender?,
    item: OutboxItem,
) {
    // With a sender, nothing is unarchived here. The sender built by accountOutbox does that in
    // its send hook.
    if (sender != null) {
        sender.enqueue(item)
        return
    }
    unarchiveForSend(client, item.sessionId)
    if (item.deliverAt != null) {
        client.schedule(
            item.sessionId, item.text, item.deliverAt, item.displayText,
            item.extraMeta, item.localId, item.afterUsageReset,
        )
    } else {
        client.enqueue(
            item.sessionId, item.text, item.delivery, item.displayText, item.extraMeta, item.localId,
        )
    }
}

/** Spools and prepares the picture on the IO dispatcher, then queues it as a
 *  forwarded attachment. Returns null when the file type can't be detected. */
internal suspend fun sendChatPicture(
    client: HappierClient,
    sender: OutboxSender,
    busy: Delivery,
    sessionId: String,
    words: String,
    source: File,
    name: String,
    spool: File,
    localId: String = UUID.randomUUID().toString(),
): OutboxItem? {
    val staged = withContext(Dispatchers.IO) {
        val mime = MediaMime.sniff(source) ?: return@withContext null
        val (file, kept) = spoolFile(spool, name, mime)
        try {
            source.copyTo(file, overwrite = true)
        } catch (error: Exception) {
            file.delete()
            throw error
        }
        val draft = AttachmentDraft(UUID.randomUUID().toString(), file, kept, mime, file.length())
        val ready = prepareForAgent(draft)
        // When prepareForAgent produced a different file, the original spool copy is removed,
        // leaving only the prepared file.
        if (ready.file.path != file.path) file.delete()
        ready
    } ?: return null
    val ref = AttachmentRef(staged.name, null, staged.mime, staged.file.length(), staged.file.path)
    val forward = ForwardRef(null, "", listOf(ForwardedMessage("", "", true, attachments = listOf(ref))))
    // Words serve as both text and displayText, and the prepared file's path is recorded in
    // ownedFiles.
    val outgoing = chatMessage(client, busy, sessionId, words, words, emptyMap(), localId, listOf(staged.file.path))
    val item = AgentForwardFiles(client).stage(outgoing, forward, ForwardOptions())
    sender.enqueue(item)
    return item
}
