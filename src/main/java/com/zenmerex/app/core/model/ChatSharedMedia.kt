/*
 * Builds a per-chat index of shared attachments and web links, sorted into tabs, from message
 * contents resolved through SessionMessageContents. agent() reads chat items and people() reads
 * People messages; people() can also take rows from an earlier result for the same chat and reuse
 * them for messages that have not changed. Both builders key each entry by message id kind,
 * message id, and either the attachment handle or the link text. A repeated key therefore replaces
 * the earlier entry instead of adding a second one. Both builders sort the result newest first,
 * and matching() then narrows one tab by file format and query words.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.contracts.ActionOutcome
import com.zenmerex.app.core.contracts.AttachmentKind
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.contracts.MessageRef
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.player.AudioTags
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.core.text.SafeLinks

data class ChatSharedMedia(
    val chat: ChatRef,
    val entries: List<SharedMediaEntry>
) {
    /**
     * Computed once, at construction, from Files entries only: blank formats are dropped and the
     * rest are deduplicated and sorted, so formats "zip", "pdf", "zip" give ["pdf", "zip"].
     */
    val formats: List<String> =
        entries.asSequence()
            .filter { it.tab == SharedMediaTab.Files }
            .map { it.format }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
            .toList()

    /**
     * Recomputed on every read, not cached like formats.
     */
    val music: List<SharedMediaEntry>
        get() = entries.filter { it.tab == SharedMediaTab.Music }

    companion object {
        fun agent(
            contents: SessionMessageContents,
            items: List<ChatItem>,
            checkActive: () -> Unit = {}
        ): ChatSharedMedia {
            // Keyed by entry id, so an id seen twice keeps only its last entry; insertion order
            // does not matter because the values are sorted before returning.
            val entries = linkedMapOf<String, SharedMediaEntry>()
            // checkActive runs before each item, attachment and link and once before returning, so
            // the caller gets a chance to act throughout a long build.
            items.forEach sourceItem@{ item ->
                checkActive()
                val outgoing: Boolean
                val at: Long
                when (item) {
                    is ChatItem.AgentText -> {
                        outgoing = false
                        at = item.createdAt
                    }
                    is ChatItem.User -> {
                        // User items whose state is set are skipped; only those with a null state
                        // contribute media.
                        if (item.state != null) return@sourceItem
                        // A user item with no sender counts as the current user's own message.
                        outgoing = item.from == null
                        at = item.createdAt
                    }
                    else -> return@sourceItem
                }
                // Items that are not shown, or whose content has not resolved to Completed yet,
                // contribute nothing; the safe cast turns any other outcome into null.
                val shown = contents.shown(item.key) ?: return@sourceItem
                val ready = contents.resolveNow(shown.message) as? ActionOutcome.Completed<MessageContent>
                val content = ready?.value ?: return@sourceItem
                content.attachments.forEach { attachment ->
                    checkActive()
                    val tab = agentTab(
                        attachment.name,
                        attachment.mimeType,
                        attachment.kind
                    )
                    // For example, id kind "m", message id 42 and handle id "h1" give
                    // "m:42:file:h1".
                    val id = "${content.message.idKind}:${content.message.id}:file:${attachment.handle.id}"
                    entries[id] = SharedMediaEntry(
                        id = id,
                        messageKey = item.key,
                        message = content.message,
                        at = at,
                        seq = contents.mediaAddress(attachment.handle)?.seq ?: 0L,
                        tab = tab,
                        name = attachment.name,
                        caption = content.text,
                        attachment = attachment,
                        video = tab == SharedMediaTab.Media &&
                            attachment.kind == AttachmentKind.Video,
                        mine = outgoing
                    )
                }
                // Only User and AgentText items reach this point, so the 0 fallback applies only
                // when neither cast matches.
                val seq = (item as? ChatItem.User)?.seq ?: (item as? ChatItem.AgentText)?.seq ?: 0L
                SafeLinks.webLinks(content.text).forEach { link ->
                    checkActive()
                    val id = "${content.message.idKind}:${content.message.id}:link:$link"
                    entries[id] = SharedMediaEntry(
                        id = id,
                        messageKey = item.key,
                        message = content.message,
                        at = at,
                        seq = seq,
                        tab = SharedMediaTab.Links,
                        name = link,
                        caption = content.text,
                        url = link,
                        mine = outgoing
                    )
                }
            }
            checkActive()
            // Sorted by time and then by seq, both descending; sortedWith is stable, so exact ties
            // keep their insertion order.
            return ChatSharedMedia(
                chat = contents.chat,
                entries = entries.values.sortedWith(
                    compareByDescending<SharedMediaEntry> { it.at }
                        .thenByDescending { it.seq }
                )
            )
        }

        fun people(
            contents: SessionMessageContents,
            messages: List<People.Message>,
            previous: ChatSharedMedia? = null,
            checkActive: () -> Unit = {}
        ): ChatSharedMedia {
            val entries = linkedMapOf<String, SharedMediaEntry>()
            // Cached rows are reused only when the earlier result belongs to the same chat; any
            // other chat, or no earlier result, starts from an empty map.
            val previousRows = previous
                ?.takeIf { it.chat == contents.chat }
                ?.peopleRows
                .orEmpty()
            val rows = linkedMapOf<String, PeopleRow>()
            messages.forEach { message ->
                checkActive()
                val shown = contents.shown(message.id) ?: return@forEach
                val content = contents.resolveNow(shown.message) as? ActionOutcome.Completed<MessageContent>
                val incoming = content?.value ?: return@forEach
                val cached = previousRows[message.id]
                // A cached row is reused only when message ref, revision, time, seq and file list
                // all match. Its stored entries are copied without re-reading attachments or
                // links.
                if (
                    cached != null &&
                    cached.message == incoming.message &&
                    cached.revision == incoming.revision &&
                    cached.at == message.at &&
                    cached.seq == message.seq &&
                    cached.files == message.files
                ) {
                    rows[message.id] = cached
                    cached.entries.forEach { entry -> entries[entry.id] = entry }
                    return@forEach
                }
                // Maps each People file ref by the sealed handle of its blob for this message, so
                // attachments can be matched to their refs by handle.
                val sources = contents.peopleFiles(incoming)
                    .associateBy { ref -> contents.sealedHandle(ref.blob, message.id) }
                val local = mutableListOf<SharedMediaEntry>()
                incoming.attachments.forEach { attachment ->
                    checkActive()
                    // Attachments without a matching file ref are left out of the index.
                    val ref = sources[attachment.handle] ?: return@forEach
                    // The order of checks decides the tab: a round video matches the voice check
                    // first and lands in Voice, not Media.
                    val tab = when {
                        ref.isVoice || ref.isRound -> SharedMediaTab.Voice
                        ref.isImage || ref.isVideo -> SharedMediaTab.Media
                        ref.isGifFile -> SharedMediaTab.Gif
                        AudioTags.isAudio(ref.name, ref.mime) -> SharedMediaTab.Music
                        else -> SharedMediaTab.Files
                    }
                    val id =
                        "${incoming.message.idKind}:${incoming.message.id}:file:${attachment.handle.id}"
                    val entry = SharedMediaEntry(
                        id = id,
                        messageKey = message.id,
                        message = incoming.message,
                        at = message.at,
                        seq = message.seq,
                        tab = tab,
                        name = attachment.name,
                        caption = incoming.text,
                        attachment = attachment,
                        durationMs = ref.durationMs?.toLong(),
                        video = ref.isVideo && !ref.isRound,
                        mine = message.mine
                    )
                    local += entry
                }
                SafeLinks.webLinks(incoming.text).forEach { link ->
                    checkActive()
                    val id = "${incoming.message.idKind}:${incoming.message.id}:link:$link"
                    local += SharedMediaEntry(
                        id = id,
                        messageKey = message.id,
                        message = incoming.message,
                        at = message.at,
                        seq = message.seq,
                        tab = SharedMediaTab.Links,
                        name = link,
                        caption = incoming.text,
                        url = link,
                        mine = message.mine
                    )
                }
                // The row is stored even when it has no entries, so later calls can reuse it
                // without resolving the message again.
                rows[message.id] = PeopleRow(
                    message = incoming.message,
                    revision = incoming.revision,
                    at = message.at,
                    seq = message.seq,
                    files = message.files,
                    entries = local
                )
                local.forEach { entry -> entries[entry.id] = entry }
            }
            checkActive()
            // peopleRows is declared in the class body, not the constructor, so it is excluded
            // from equals, hashCode and copy(). A copy starts with no cached rows.
            return ChatSharedMedia(
                chat = contents.chat,
                entries = entries.values.sortedWith(
                    compareByDescending<SharedMediaEntry> { it.at }
                        .thenByDescending { it.seq }
                )
            ).also { media -> media.peopleRows = rows }
        }

        /**
         * Checks run in order: a round name gives Voice, then a GIF by mime type or extension
         * gives Gif, then the image or video kind gives Media. For example, "clip.GIF" of kind
         * Image becomes Gif, because the GIF check comes before the kind check.
         */
        fun agentTab(
            name: String,
            mime: String?,
            kind: AttachmentKind
        ): SharedMediaTab =
            when {
                MediaRefs.isRound(name) -> SharedMediaTab.Voice
                mime?.lowercase() == "image/gif" ||
                    name.lowercase().endsWith(".gif") -> SharedMediaTab.Gif
                kind == AttachmentKind.Image || kind == AttachmentKind.Video ->
                    SharedMediaTab.Media
                else -> when (PlayKind.file(name, mime)) {
                    PlayKind.Music -> SharedMediaTab.Music
                    PlayKind.Voice, PlayKind.Round -> SharedMediaTab.Voice
                    null -> SharedMediaTab.Files
                }
            }
    }

    fun matching(
        tab: SharedMediaTab,
        query: String,
        format: String = "",
        checkActive: () -> Unit = {}
    ): List<SharedMediaEntry> {
        // The format filter applies only to the Files tab and is ignored for every other tab.
        val safeFormat = if (tab == SharedMediaTab.Files) format else ""
        // "Report  PDF" becomes ["report", "pdf"]. A blank query yields no words, so all() is true
        // and every entry of the tab matches.
        val words = query.trim()
            .lowercase()
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
        return entries.filter { entry ->
            checkActive()
            // Each word must appear somewhere in the lowercased name, caption, format and mime
            // type joined together. The words are not matched as whole words, so "port" also
            // matches "Report".
            entry.tab == tab &&
                (safeFormat.isBlank() || entry.format == safeFormat) &&
                words.all { word ->
                    "${entry.name} ${entry.caption} ${entry.format} ${entry.attachment?.mimeType.orEmpty()}"
                        .lowercase()
                        .contains(word)
                }
        }
    }

    // Per-message rows kept so that people() can reuse unchanged entries of the same chat.
    private var peopleRows: Map<String, PeopleRow> = emptyMap()

    /**
     * Snapshot of one message's inputs together with the entries built from them; people()
     * compares these fields to decide whether to reuse the entries.
     */
    private data class PeopleRow(
        val message: MessageRef,
        val revision: String,
        val at: Long,
        val seq: Long,
        val files: List<PeopleFiles.Ref>,
        val entries: List<SharedMediaEntry>
    )
}
