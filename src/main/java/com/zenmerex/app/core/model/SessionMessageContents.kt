/*
 * Indexes one chat's messages by string key and by MessageRef, then answers content lookups, copy
 * and reply text, attachment origins and forward payloads from that index. The agent factory turns
 * chat items, raw rows and known files into records whose attachments point at remote or local
 * paths. The people factory turns messages with sealed files into records. Records never change
 * after construction, but every read re-runs the isGone and isUntrusted callbacks at call time, so
 * a message deleted or distrusted later is refused without a rebuild. Forwarding resolves each ref
 * in turn, then splits the chosen attachments into sealed files, current remote refs and per-file
 * issues.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.contracts.ActionFailure
import com.zenmerex.app.core.contracts.ActionFailureKind
import com.zenmerex.app.core.contracts.ActionOutcome
import com.zenmerex.app.core.contracts.AttachmentDescriptor
import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.AttachmentKind
import com.zenmerex.app.core.contracts.AttachmentProvenance
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.contracts.MediaScope
import com.zenmerex.app.core.contracts.MessageAddress
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.contracts.MessageContentResolver
import com.zenmerex.app.core.contracts.MessageRef
import com.zenmerex.app.core.contracts.MessageSource
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.PeopleKeys

import java.io.File

import kotlinx.serialization.json.JsonElement

/**
 * The constructor is private, so instances come only from agent or people; records is keyed by
 * item.key in agent and by message.id in people, and fileReferencesResolved is only carried for
 * callers.
 */
class SessionMessageContents private constructor(
    val chat: ChatRef,
    private val records: Map<String, Record>,
    private val isGone: (MessageAddress) -> Boolean,
    private val isUntrusted: (MessageAddress) -> Boolean,
    val fileReferencesResolved: Boolean = true,
) : MessageContentResolver {
    /**
     * Second index over the same records, used wherever a MessageRef is the input; if two records
     * share a MessageRef, associateBy keeps the later one.
     */
    private val byRef = records.values.associateBy { it.content.message }

    /**
     * Delegates to the synchronous resolveNow, so this never suspends on its own.
     */
    override suspend fun resolve(message: MessageRef): ActionOutcome<MessageContent> = resolveNow(message)

    /**
     * Checks deletion only, not trust, so a message with trustBad is still shown even though
     * resolveNow refuses it.
     */
    fun shown(key: String): MessageContent? =
        records[key]?.takeUnless { isGone(it.address) }?.content

    /**
     * Checks run in a fixed order: chat scope, presence in byRef, deletion, then trust. A message
     * that is both deleted and untrusted therefore reports Deleted.
     */
    fun resolveNow(message: MessageRef): ActionOutcome<MessageContent> {
        if (message.chat != chat) return ActionOutcome.Unavailable(
            ActionFailure(ActionFailureKind.ScopeMismatch, "Сообщение другого аккаунта или чата"),
        )
        val record = byRef[message] ?: return ActionOutcome.Unavailable(
            ActionFailure(ActionFailureKind.NotFound, "Сообщение недоступно"),
        )
        return when {
            isGone(record.address) -> ActionOutcome.Unavailable(
                ActionFailure(ActionFailureKind.Deleted, "Сообщение удалено"),
            )
            // trustBad was fixed when the record was built, while isUntrusted is asked again on
            // every call.
            record.trustBad || isUntrusted(record.address) -> ActionOutcome.Unavailable(
                ActionFailure(
                    ActionFailureKind.Untrusted,
                    "Не подтверждено, кто это написал — переслать нельзя",
                ),
            )
            else -> ActionOutcome.Completed(record.content)
        }
    }

    /**
     * The source message must first pass every resolveNow check; only then is the handle looked up
     * among that record's origins.
     */
    internal fun mediaOrigin(handle: AttachmentHandle): ActionOutcome<MessageMediaOrigin> {
        val source = handle.source ?: return ActionOutcome.Unavailable(
            ActionFailure(ActionFailureKind.NotFound, "Нет исходного сообщения"),
        )
        // Any other outcome, such as Queued or Cancelled, throws IllegalStateException through
        // error.
        val record = when (val current = resolveNow(source)) {
            is ActionOutcome.Completed -> byRef[source]
            is ActionOutcome.Unavailable -> return current
            is ActionOutcome.Failed -> return current
            else -> error("Content reads cannot enqueue")
        }
        // A handle whose descriptor exists but got no origin, because add recorded a failure for
        // it, falls through to NotFound here.
        return when (val origin = record?.origins?.get(handle)) {
            is Origin.Remote -> ActionOutcome.Completed(
                MessageMediaOrigin.Remote(origin.attachment),
            )
            is Origin.Sealed -> ActionOutcome.Completed(
                MessageMediaOrigin.Sealed(origin.file),
            )
            null -> ActionOutcome.Unavailable(
                ActionFailure(ActionFailureKind.NotFound, "Файл недоступен"),
            )
        }
    }

    /**
     * Returns null for an unknown key, a deleted message or an untrusted one; otherwise the first
     * sealed origin whose blob matches, in insertion order.
     */
    internal fun sealedHandle(blob: String, messageKey: String): AttachmentHandle? {
        val record = records[messageKey] ?: return null
        if (isGone(record.address) || record.trustBad || isUntrusted(record.address)) return null
        return record.origins.entries.firstOrNull {
            (it.value as? Origin.Sealed)?.file?.blob == blob
        }?.key
    }

    /**
     * Address and trustBad are captured now, while the returned closure re-asks isGone and
     * isUntrusted each time it runs, so a caller can re-check later. Address is null when the
     * handle has no source or the source is not indexed.
     */
    internal fun mediaValidation(handle: AttachmentHandle): () -> ActionFailure? {
        val address = handle.source?.let { byRef[it]?.address }
        val untrusted = handle.source?.let { byRef[it]?.trustBad == true } == true
        return {
            when {
                address == null -> ActionFailure(ActionFailureKind.NotFound, "Сообщение недоступно")
                isGone(address) -> ActionFailure(ActionFailureKind.Deleted, "Сообщение удалено")
                untrusted || isUntrusted(address) -> ActionFailure(ActionFailureKind.Untrusted, "Не подтверждено, кто это написал")
                else -> null
            }
        }
    }

    internal fun mediaAddress(handle: AttachmentHandle): MessageAddress? =
        handle.source?.let { byRef[it]?.address }

    /**
     * Earlier forwards come first, then the message's own text; blank parts are dropped. Example:
     * prefix texts "a" and " " with text "b" give "a\n\nb". All-blank parts give an empty string,
     * not null; null means missing or deleted.
     */
    fun copyText(key: String): String? {
        val record = records[key]?.takeUnless { isGone(it.address) } ?: return null
        return (record.prefix.map { it.text } + record.content.text)
            .filter { it.isNotBlank() }
            .joinToString("\n\n")
    }

    /**
     * When the excerpt of the copy text is blank, attachment names are listed instead: two files
     * x.png and y.pdf give "📎 x.png, 📎 y.pdf".
     */
    fun replyExcerpt(key: String): String? {
        val content = shown(key) ?: return null
        return Replies.excerpt(copyText(key).orEmpty()).ifBlank {
            content.attachments.joinToString(", ") { "📎 ${it.name}" }
        }
    }

    /**
     * Uses the same deletion and trust gates as sealedHandle before checking where the file lives
     * now.
     */
    fun remoteAttachment(handle: AttachmentHandle): AttachmentRef? {
        val record = handle.source?.let { byRef[it] } ?: return null
        if (isGone(record.address) || record.trustBad || isUntrusted(record.address)) return null
        return currentRemote(record, handle)
    }

    /**
     * The remote path is kept only when the handle's scope has a machineId, and the local path
     * only if the file still exists at call time. Example: a path with a null machineId and a
     * deleted local file gives null.
     */
    private fun currentRemote(record: Record, handle: AttachmentHandle): AttachmentRef? {
        val attachment = (record.origins[handle] as? Origin.Remote)?.attachment ?: return null
        val path = attachment.path?.takeIf { handle.scope.machineId != null }
        val localPath = attachment.localPath?.takeIf { File(it).exists() }
        return attachment.copy(path = path, localPath = localPath)
            .takeIf { path != null || localPath != null }
    }

    /**
     * Gates on deletion only, not trust. The record is found through content.message, but the
     * attachments iterated are those of the passed content; only ones with a sealed origin in the
     * record are returned.
     */
    fun peopleFiles(content: MessageContent): List<PeopleFiles.Ref> {
        val record = byRef[content.message] ?: return emptyList()
        if (isGone(record.address)) return emptyList()
        return content.attachments.mapNotNull {
            (record.origins[it.handle] as? Origin.Sealed)?.file
        }
    }

    fun forward(keys: List<String>, title: String): ActionOutcome<ForwardRef> {
        // A duplicate key yields a duplicate ref, so the same message is forwarded twice.
        val refs = keys.mapNotNull { records[it]?.content?.message }
        // Any key without a record fails the whole forward rather than sending a partial one.
        if (refs.size != keys.size) return ActionOutcome.Unavailable(
            ActionFailure(ActionFailureKind.NotFound, "Сообщение недоступно"),
        )
        return forwardRefs(refs, title)
    }

    /**
     * Forwards one attachment from its source message, with no text and no earlier forwards.
     */
    fun forwardFile(handle: AttachmentHandle, title: String): ActionOutcome<ForwardRef> {
        val source = handle.source ?: return ActionOutcome.Unavailable(
            ActionFailure(ActionFailureKind.NotFound, "Нет исходного сообщения"),
        )
        val outcome = forwardRefs(listOf(source), title, handle = handle)
        // Anything other than a completed result with exactly one item is passed back unchanged.
        val forwarded = (outcome as? ActionOutcome.Completed)?.value?.items?.singleOrNull() ?: return outcome
        // The first per-file issue, for example a too-big or missing file, becomes the failure for
        // the whole call.
        val unavailable = forwarded.unavailableAttachments.firstOrNull()?.reason
        if (unavailable != null) return ActionOutcome.Unavailable(unavailable)
        // Also refuses a completed item that carries neither a sealed file nor a remote ref.
        return if (forwarded.files.isEmpty() && forwarded.attachments.isEmpty()) {
            ActionOutcome.Unavailable(ActionFailure(ActionFailureKind.NotFound, "Файл недоступен"))
        } else {
            outcome
        }
    }

    /**
     * Rebuilds from the stored refs, title and file handle, so deletion, trust and file existence
     * are checked again as they are now.
     */
    fun refreshForward(ref: ForwardRef): ActionOutcome<ForwardRef> =
        forwardRefs(ref.sourceMessages, ref.fromTitle, ref.file)

    /**
     * The first ref that does not complete aborts the whole forward with that outcome; items keep
     * the order of refs.
     */
    private fun forwardRefs(
        refs: List<MessageRef>,
        title: String,
        handle: AttachmentHandle? = null,
    ): ActionOutcome<ForwardRef> {
        if (refs.isEmpty()) return ActionOutcome.Unavailable(
            ActionFailure(ActionFailureKind.NotFound, "Сообщение недоступно"),
        )
        val items = arrayListOf<ForwardedMessage>()
        refs.forEach { ref ->
            val shown = when (val current = resolveNow(ref)) {
                is ActionOutcome.Completed -> current.value
                is ActionOutcome.Unavailable -> return current
                is ActionOutcome.Failed -> return current
                is ActionOutcome.Queued -> error("Content reads cannot enqueue")
                ActionOutcome.Cancelled -> return ActionOutcome.Cancelled
            }
            // getValue cannot throw here, because resolveNow completes only when byRef holds the
            // ref.
            val record = byRef.getValue(ref)
            // Earlier forwards carried by the message go out ahead of it.
            if (handle == null) items += record.prefix
            // A whole-message forward takes only Explicit attachments, so Mentioned ones found in
            // agent text stay behind; a file forward takes just the attachment with the matching
            // handle.
            val attachments = if (handle == null) {
                shown.attachments.filter { it.provenance == AttachmentProvenance.Explicit }
            } else {
                shown.attachments.filter { it.handle == handle }
            }
            val text = if (handle == null) shown.text else ""
            if (handle != null && attachments.isEmpty()) return ActionOutcome.Unavailable(
                ActionFailure(ActionFailureKind.NotFound, "Файл недоступен"),
            )
            // A message with no text and no attachments adds nothing beyond its prefix.
            if (text.isBlank() && attachments.isEmpty()) return@forEach
            val remote = arrayListOf<AttachmentRef>()
            val remoteIssues = arrayListOf<ForwardFileIssue>()
            // Sealed attachments are skipped here because they go into the ForwardedMessage's file
            // list below.
            attachments.forEach { attachment ->
                if (record.origins[attachment.handle] is Origin.Sealed) return@forEach
                val ref = currentRemote(record, attachment.handle)
                // The size from the current ref wins; the descriptor's size is the fallback.
                val size = ref?.sizeBytes ?: attachment.sizeBytes
                // A missing file is reported before the size check, and the descriptor's own
                // unavailable reason is preferred over the generic one.
                when {
                    ref == null -> remoteIssues += ForwardFileIssue(
                        attachment.name,
                        attachment.unavailable ?: ActionFailure(
                            ActionFailureKind.NotFound,
                            "Файл недоступен: ${attachment.name}",
                        ),
                    )
                    // 2000 MiB forwarding limit
                    size != null && size > 2097152000L -> remoteIssues += ForwardFileIssue(
                        attachment.name,
                        Forwards.tooBig(attachment.name, 2097152000L),
                    )
                    else -> remote += ref
                }
            }
            // Carries the relay id and sequence number from the record's address, the sealed files
            // of the chosen attachments, the remote refs that passed and the issues for those that
            // did not.
            items += ForwardedMessage(
                record.author,
                text,
                record.mine,
                record.address.relayId,
                record.address.seq,
                attachments.mapNotNull { (record.origins[it.handle] as? Origin.Sealed)?.file },
                remote,
                remoteIssues,
            )
        }
        return ActionOutcome.Completed(
            ForwardRef(chat.id, title, items, refs, handle),
        )
    }

    /**
     * One indexed message: its content, address, author display name, whether it counts as the
     * user's own, earlier forwards it carries, where each attachment lives, and a trust flag fixed
     * at build time.
     */
    private data class Record(
        val content: MessageContent,
        val address: MessageAddress,
        val author: String,
        val mine: Boolean,
        val prefix: List<ForwardedMessage>,
        val origins: Map<AttachmentHandle, Origin>,
        val trustBad: Boolean = false,
    )

    /**
     * Where an attachment's bytes live: Remote holds a path on a machine and/or a local path;
     * Sealed holds a PeopleFiles reference found by its blob.
     */
    private sealed interface Origin {
        data class Remote(val attachment: AttachmentRef) : Origin
        data class Sealed(val file: PeopleFiles.Ref) : Origin
    }

    companion object {
        /**
         * Hashes the UTF-8 bytes with Crypto.sha256, encodes the hash with B64.encUrl and keeps
         * the first 32 characters; used for attachment handle ids and content versions.
         */
        private fun digest(value: String): String =
            B64.encUrl(Crypto.sha256(value.encodeToByteArray())).take(32)

        /**
         * Windows paths are compared with forward slashes and in lower case, so C:\Docs\A.txt and
         * c:/docs/a.txt give the same key; other paths keep their normalized case.
         */
        private fun pathKey(path: String): String {
            val normalized = RemotePath.norm(path)
            return if (RemotePath.isWindows(normalized)) {
                normalized.replace('\\', '/').lowercase()
            } else {
                normalized
            }
        }

        /**
         * The MIME prefix decides first and the file name second; audio is recognised only by
         * MIME. Example: a null MIME with a name MediaRefs.kind calls Image gives Image.
         */
        private fun attachmentKind(name: String, mime: String?): AttachmentKind =
            when {
                mime?.startsWith("image/") == true -> AttachmentKind.Image
                mime?.startsWith("video/") == true -> AttachmentKind.Video
                mime?.startsWith("audio/") == true -> AttachmentKind.Audio
                MediaRefs.kind(name) == FileKind.Image -> AttachmentKind.Image
                MediaRefs.kind(name) == FileKind.Video -> AttachmentKind.Video
                else -> AttachmentKind.File
            }

        /**
         * Only User and AgentText items become records; other items are skipped. A later item with
         * the same key replaces the earlier record. Trust is not tracked here: trustBad stays
         * false and isUntrusted is fixed to false.
         */
        fun agent(
            chat: ChatRef,
            context: MessageFileContext,
            items: List<ChatItem>,
            rows: Collection<RawMessage> = emptyList(),
            knownFiles: List<KnownMessageFile> = emptyList(),
            agentName: String = "Агент",
            userAuthor: (ChatItem.User) -> Pair<String, Boolean> = { "Вы" to true },
            sourceChat: (String) -> ChatRef? = { null },
            mutationVersion: Long = 0,
            fileReferencesResolved: Boolean = true,
            isGone: (MessageAddress) -> Boolean = { false },
        ): SessionMessageContents {
            // Raw rows supply the meta for user media and the localId for agent blocks.
            val rawById = rows.associateBy { it.id }
            val records = linkedMapOf<String, Record>()

            // Registers one attachment under a digest of where it lives; an explicit provenance is never downgraded.
            fun add(
                ref: MessageRef,
                descriptors: LinkedHashMap<String, AttachmentDescriptor>,
                origins: LinkedHashMap<AttachmentHandle, Origin>,
                remotePath: String?,
                name: String,
                mime: String?,
                size: Long?,
                localPath: String? = null,
                unavailable: ActionFailure? = null,
                id: String? = name,
                provenance: AttachmentProvenance = AttachmentProvenance.Explicit,
                key: String? = localPath,
            ) {
                // The remote identity includes the machineId, so the same path on two machines
                // gives two handles. Within one message the same file collapses onto one
                // descriptor.
                val identity = when {
                    remotePath != null -> "remote:${context.machineId}:${pathKey(remotePath)}"
                    key != null -> "local:$key"
                    else -> "missing:$id"
                }.let(::digest)
                val handle = AttachmentHandle(ref, MediaScope.Chat(chat, context.machineId), identity)
                // An explicit unavailable reason wins; otherwise a remote path with no machine and
                // no local copy cannot be reached.
                val failure = unavailable ?: when {
                    remotePath != null && context.machineId == null && localPath == null -> ActionFailure(
                        ActionFailureKind.NotFound,
                        "Компьютер файла недоступен: $name",
                    )
                    else -> null
                }
                // A repeat registration keeps the earlier MIME and size when the new ones are
                // null; the name and kind come from the latest call.
                val existing = descriptors[identity]
                descriptors[identity] = AttachmentDescriptor(
                    handle,
                    name,
                    mime ?: existing?.mimeType,
                    attachmentKind(name, mime),
                    size ?: existing?.sizeBytes,
                    failure,
                    if (existing?.provenance == AttachmentProvenance.Explicit) {
                        existing.provenance
                    } else {
                        provenance
                    },
                )
                // An origin is recorded only for a reachable attachment, so failed descriptors
                // have no origin and lookups on them report NotFound.
                if (failure == null && (remotePath != null || localPath != null)) {
                    origins[handle] = Origin.Remote(AttachmentRef(
                        name = name,
                        path = remotePath,
                        mimeType = mime ?: existing?.mimeType,
                        sizeBytes = size ?: existing?.sizeBytes,
                        localPath = localPath,
                    ))
                }
            }

            items.forEach { item ->
                val ref: MessageRef
                val text: String
                val attachments: List<AttachmentRef>
                val refs: List<String>
                val mediaItems: List<SessionMedia>
                val prefix: List<ForwardedMessage>
                val author: Pair<String, Boolean>
                val address: MessageAddress
                // Each branch sets the same fields so the attachment steps below treat both kinds
                // alike.
                when (item) {
                    is ChatItem.User -> {
                        val row = rawById[item.key]
                        ref = MessageRef.message(chat, item.key, item.localId)
                        text = item.text
                        attachments = item.attachments
                        refs = emptyList()
                        mediaItems = SessionMedia.parse(row?.let { (it.body as JsonElement).get("meta") })
                        prefix = item.forward?.items.orEmpty()
                        author = userAuthor(item)
                        // The address uses the raw row's id when the row exists, otherwise the
                        // item key.
                        address = MessageAddress(ref, row?.id ?: item.key, item.localId, item.seq)
                    }
                    is ChatItem.AgentText -> {
                        val row = rawById[item.rowId ?: item.key]
                        ref = MessageRef.block(chat, item.rowId ?: item.key, item.blockIndex)
                        text = item.text
                        attachments = emptyList()
                        mediaItems = item.media
                        refs = item.refs
                        prefix = emptyList()
                        author = agentName to false
                        address = MessageAddress(ref, item.rowId ?: item.key, row?.localId, item.seq)
                    }
                    else -> return@forEach
                }
                val descriptors = linkedMapOf<String, AttachmentDescriptor>()
                val origins = linkedMapOf<AttachmentHandle, Origin>()
                // Each user attachment is tried as a remote path resolved against cwd and home,
                // then as a local file that must exist. If neither works it is registered as
                // NotFound. Identity falls back to the original localPath even when that file is
                // gone.
                attachments.forEachIndexed { index, attachment ->
                    val remote = attachment.path?.takeIf(String::isNotBlank)?.let {
                        MediaRefs.resolve(it, context.cwd, context.home)
                    }
                    val local = attachment.localPath?.takeIf { using ->
                        File(using).exists()
                    }
                    val unavailable = when {
                        remote != null || local != null -> null
                        else -> ActionFailure(
                            ActionFailureKind.NotFound,
                            "Файл недоступен: ${attachment.name}",
                        )
                    }
                    add(
                        ref = ref,
                        descriptors = descriptors,
                        origins = origins,
                        remotePath = remote,
                        name = attachment.name,
                        mime = attachment.mimeType,
                        size = attachment.sizeBytes,
                        localPath = local,
                        unavailable = unavailable,
                        id = "input:${attachment.path?.takeIf(String::isNotBlank) ?: "slot-$index"}",
                        key = attachment.localPath,
                    )
                }
                // Path mentions in agent text count only when they resolve to an outgoing path and
                // match a known file by pathKey; they are registered as Mentioned with no local
                // copy.
                refs.forEach { raw ->
                    val path = MediaRefs.outgoingPath(raw, context.cwd) ?: return@forEach
                    val file = knownFiles.firstOrNull { pathKey(it.path) == pathKey(path) }
                        ?: return@forEach
                    val name = RemotePath.name(path)
                    add(ref, descriptors, origins, path, name,
                        file.mimeType ?: MediaRefs.mime(path), file.sizeBytes, null, null,
                        name, AttachmentProvenance.Mentioned)
                }
                mediaItems.forEach { media ->
                    if (media.path?.let { SessionMedia.validPath(it) } == false) return@forEach
                    val payloadPath = media.artifactPayloadPath() ?: media.path
                    // Private assistant media is skipped for agent blocks only; user media is
                    // always kept.
                    if (item is ChatItem.AgentText && MediaRefs.assistantPrivate(media.name, payloadPath)) return@forEach
                    // The resolved path is passed to add as the remote path; if it does not
                    // resolve, the media is NotFound unless it already carries its own reason.
                    val local = media.path?.let { MediaRefs.resolve(it, context.cwd, context.home) }
                    add(ref, descriptors, origins, local, media.name, media.mimeType, media.sizeBytes,
                        null, media.unavailable ?: if (local == null) ActionFailure(
                            ActionFailureKind.NotFound,
                            "Файл недоступен: ${media.name}",
                        ) else null, media.id)
                }
                // Only forwarded user messages whose source session maps to a chat get a
                // MessageSource.
                val source = (item as? ChatItem.User)?.forward?.fromSessionId?.let(sourceChat)
                    ?.let { MessageSource(it) }
                val summary = descriptors.values.map {
                    listOf(it.handle.id, it.name, it.mimeType, it.sizeBytes, it.unavailable, it.provenance)
                }
                // The version digest covers mutationVersion, text, source, prefix, media and the
                // descriptor summary, so it changes when any of them does; raising mutationVersion
                // changes it even when the content is the same.
                val content = MessageContent(
                    ref,
                    digest("$mutationVersion|$text|$source|$prefix|$mediaItems|$summary"),
                    text,
                    source,
                    descriptors.values.toList(),
                )
                records[item.key] = Record(content, address, author.first, author.second, prefix, origins)
            }
            return SessionMessageContents(chat, records, isGone, { false }, fileReferencesResolved)
        }

        /**
         * Each file's handle is a digest of its blob, scoped to the chat with no machine, and
         * every file gets a sealed origin. Author is the forwarded-from name when present, and
         * mine holds only for the user's own messages that are not forwards.
         */
        fun people(
            chat: ChatRef,
            messages: List<People.Message>,
            nameOf: (People.Message) -> String,
            mutationVersion: Long = 0,
            isGone: (MessageAddress) -> Boolean = { false },
            isUntrusted: (MessageAddress) -> Boolean = { false },
        ): SessionMessageContents =
            SessionMessageContents(
                chat,
                messages.associate { message ->
                    val ref = MessageRef.message(chat, message.id, message.localId)
                    // Shared with the descriptor mapping below, which fills it as a side effect
                    // while building the descriptors.
                    val origins = linkedMapOf<AttachmentHandle, Origin>()
                    val descriptors = message.files.map { file ->
                        val handle = AttachmentHandle(
                            ref,
                            MediaScope.Chat(chat, null),
                            digest("sealed:${file.blob}"),
                        )
                        origins[handle] = Origin.Sealed(file)
                        // A blank or application/octet-stream MIME is dropped; images then get no
                        // MIME, and other files get one guessed from the name unless that guess is
                        // application/octet-stream too.
                        AttachmentDescriptor(
                            handle,
                            file.name,
                            file.mime
                                ?.takeUnless { mime -> mime.isBlank() || mime == "application/octet-stream" }
                                ?: if (file.isImage) {
                                    null
                                } else {
                                    MediaRefs.mime(file.name)
                                        ?.takeUnless { mime -> mime == "application/octet-stream" }
                                },
                            if (file.isImage) AttachmentKind.Image
                                else if (file.isVoice) AttachmentKind.Audio
                                else attachmentKind(file.name, file.mime),
                            file.size,
                        )
                    }
                    // The content version covers mutationVersion, the caption and each file's
                    // handle id, MIME and size.
                    message.id to Record(
                        content = MessageContent(ref, digest(
                            "$mutationVersion|${message.caption}|${descriptors.map {
                                listOf(it.handle.id, it.mimeType, it.sizeBytes)
                            }}",
                        ), message.caption, null, descriptors),
                        address = MessageAddress(ref, message.id, message.localId, message.seq),
                        author = message.forwardedFrom ?: nameOf(message),
                        mine = message.mine && message.forwardedFrom == null,
                        prefix = emptyList(),
                        origins = origins,
                        trustBad = message.trust == PeopleKeys.Trust.Bad,
                    )
                },
                isGone,
                isUntrusted,
            )
    }
}
