/*
 * Builds the per-agent shared-media library for a chat and shows it in a panel.
 * rememberAgentLibrary merges the chat's loaded items with rows from the media index scan off the
 * main thread. It stores the resulting message contents, ChatSharedMedia library and per-message
 * places on an AgentLibrary. AgentSharedMedia reads that AgentLibrary and gives
 * ChatSharedMediaPanel callbacks that turn entries into file targets, play items, queues and menus
 * through the private helpers below. Those helpers report entries whose message or file no longer
 * resolves through the library's shared notice, and bumping its round starts a new index scan.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.contracts.ActionOutcome
import com.zenmerex.app.core.contracts.AttachmentKind
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.ChatSharedMedia
import com.zenmerex.app.core.model.MessageFileContext
import com.zenmerex.app.core.model.MessagePresentation
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.model.SharedMediaEntry
import com.zenmerex.app.core.model.SharedMediaTab
import com.zenmerex.app.core.people.ChatMediaIndex
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.SafeLinks
import com.zenmerex.app.ui.files.FileMenus
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.RemoteFiles
import com.zenmerex.app.ui.files.LocalOpenFile
import com.zenmerex.app.ui.files.LocalOpenGallery
import com.zenmerex.app.ui.files.LocalRemoteFiles
import com.zenmerex.app.ui.files.MediaThumb
import com.zenmerex.app.ui.files.playItemOf
import com.zenmerex.app.ui.files.rememberFileMenus
import com.zenmerex.app.ui.files.rememberVideoProbe
import com.zenmerex.app.ui.files.sameFile
import com.zenmerex.app.ui.media.AudioListRow
import com.zenmerex.app.ui.media.playClock
import com.zenmerex.app.ui.video.VideoCover

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The per-agent shared-media index and the [AgentLibrary] built from it. Without a chat,
 * or until the library is built, [AgentLibrary.library] stays null.
 */
@Composable
fun rememberAgentLibrary(
    client: HappierClient,
    chat: ChatRef?,
    open: Boolean,
    items: List<ChatItem>,
    rows: Collection<RawMessage>,
    context: MessageFileContext,
    agentName: String,
    authorOf: (ChatItem.User) -> String,
): Pair<AgentLibrary, ChatMediaIndex.State?> {
    // Both remembers are keyed on the chat id, so a new chat or client gets a fresh library and
    // index; without a chat the index, and so the returned state, is null.
    val refId = chat?.id
    val library = remember(client, refId) { AgentLibrary() }
    val index = remember(client, refId) { refId?.let(client::mediaIndex) }
    val state = index?.state?.collectAsState()?.value
    // Reading round here makes it a key of the scan effect, so incrementing it relaunches the scan
    // even when nothing else changed.
    val round = library.round
    // Scan while the library is open; bumping `round` forces a re-scan.
    LaunchedEffect(index, open, round) { if (open) index?.scan() }
    // Rebuild on in-place text edits: the version is read here so that it keys the effect.
    val versions = client.messageChanges.versions.collectAsState()
    // The version is 0 when there is no chat or no recorded change for it.
    val version = refId?.let { versions.value[it] } ?: 0L
    // Any change to these keys cancels a running build and starts another, so only the latest
    // inputs ever reach the library fields.
    LaunchedEffect(open, chat, state?.rows, items, rows, context, version) {
        // A closed panel or a missing chat leaves whatever the library already holds untouched.
        if (!open || chat == null) return@LaunchedEffect
        val indexed = state?.rows ?: emptyMap()
        // The merge and build run on the default dispatcher; the destructured results come back to
        // the effect's context before being stored.
        val (contents, mediaLibrary, places) = withContext(Dispatchers.Default) {
            // The coroutine context is captured so that plain lambdas passed to the builders can
            // check for cancellation.
            val running = coroutineContext
            val byId = rows.associateBy { it.id }
            // Only live items with attachments or web links are kept, and only if their raw row,
            // when one is known, passes the conversation check.
            val current = items.filter { it.carries() && it.isFromConversation(byId) }
            val covered = current.mapTo(HashSet()) { it.key }
            // Live rows win over indexed copies: index rows sharing an id with a live row are
            // dropped before normalizing, and normalized items whose key a live item already has
            // are dropped after. For example, a message present in both sources only ever
            // contributes its live version.
            val fromIndex = ChatNormalizer.normalize(indexed.values.filter { it.id !in byId }.toList())
                .filter { it.carries() && it.key !in covered }
            // Checks for cancellation between the normalize pass and the heavier content build.
            active(running)
            // Indexed items come first, followed by the live items.
            val allItems = fromIndex + current
            // Messages that were deleted are skipped through isGone.
            val allContents = SessionMessageContents.agent(
                chat = chat,
                context = context,
                items = allItems,
                rows = indexed.values + rows,
                agentName = agentName,
                userAuthor = { item -> authorOf(item) to (item.from == null) },
                mutationVersion = version,
                isGone = { address -> client.messageChanges.isGone(chat.id, address.relayId, address.localId) },
            )
            // checkActive lets the library build stop early once a newer run has cancelled this
            // one.
            val allLibrary = ChatSharedMedia.agent(
                contents = allContents,
                items = allItems,
                checkActive = { active(running) },
            )
            // A user item's place is its own key, and an agent text's place is its row id, falling
            // back to its key. A missing seq becomes 0.
            val allPlaces = allItems.associate { item ->
                item.key to when (item) {
                    is ChatItem.User -> AgentLibrary.Place(item.key, item.seq ?: 0, authorOf(item))
                    is ChatItem.AgentText -> AgentLibrary.Place(item.rowId ?: item.key, item.seq ?: 0, agentName)
                    else -> AgentLibrary.Place(item.key, 0, agentName)
                }
            }
            Triple(allContents, allLibrary, allPlaces)
        }
        // These assignments happen only when withContext returns normally, so the three fields
        // always come from the same run.
        library.contents = contents
        library.library = mediaLibrary
        library.places = places
    }
    return library to state
}

/**
 * The per-agent Shared Media panel wiring: the remote file context and the open/show
 * callbacks. The host adds its own [before] header and tab-position reaction ([onTabsAtTop]).
 */
@Composable
fun AgentSharedMedia(
    client: HappierClient,
    lib: AgentLibrary,
    indexState: ChatMediaIndex.State?,
    state: SharedMediaViewState,
    before: @Composable () -> Unit,
    onShowMessage: (String, Long) -> Unit,
    onTabsAtTop: (Boolean) -> Unit,
    history: (LazyListScope.(String) -> Unit)?,
) {
    // The callbacks below are remembered on this contents snapshot, so they are rebuilt when a new
    // build lands.
    val contents = lib.contents
    val remote = LocalRemoteFiles.current
    val openFile = LocalOpenFile.current
    val openGallery = LocalOpenGallery.current
    val files = rememberFileMenus()
    val shared = lib.library
    // Without index state, the panel is shown as neither scanning nor complete.
    val prepared = indexState?.scanning == true
    val indexed = indexState?.complete == true
    // A local notice takes precedence over the index error.
    val message = lib.notice ?: indexState?.error
    // Clearing the notice and incrementing round relaunches the scan effect in
    // rememberAgentLibrary.
    val onRound: () -> Unit = remember(lib) {
        {
            lib.notice = null
            lib.round++
        }
    }
    val openEntry = remember(contents, lib, client, remote, openFile, openGallery) {
        { entry: SharedMediaEntry -> sharedMediaOpenEntry(lib, openFile, openGallery, contents, client, remote, entry) }
    }
    val menu = remember(contents, lib, client, remote, files, onShowMessage, openFile, openGallery) {
        { entry: SharedMediaEntry ->
            sharedMediaMenus(
                contents,
                client,
                remote,
                lib,
                files,
                onShowMessage,
                openFile,
                openGallery,
                entry,
            )
        }
    }
    // An entry counts as current only when its message resolves right now and its text still
    // equals the entry's caption. For example, if the message was edited after indexing, the check
    // fails, sets the notice and returns false.
    val isCurrent = remember(contents, lib) {
        { entry: SharedMediaEntry ->
            val content = (contents?.resolveNow(entry.message) as? ActionOutcome.Completed)?.value
            val matches = content != null && content.text == entry.caption
            if (!matches) lib.notice = "Сообщение изменено или больше недоступно"
            matches
        }
    }
    ChatSharedMediaPanel(
        library = shared,
        state = state,
        scanning = prepared,
        complete = indexed,
        notice = message,
        onRound = onRound,
        onOpen = openEntry,
        actions = menu,
        isCurrent = isCurrent,
        thumb = { entry, modifier ->
            val target = remember(entry.id, contents) {
                // The target is cached per entry id and contents, so recomposition reuses it.
                sharedMediaTarget(contents, client, remote, lib, entry)
            }
            if (entry.video) {
                // Videos show a cover taken from the probe of the target, falling back to a null
                // cover while none is available.
                val probe = rememberVideoProbe(target, null)
                VideoCover(probe?.cover, null, entry.name, modifier = modifier)
            } else {
                MediaThumb(target, null, 48.dp, inBlock = modifier, onClick = {})
            }
        },
        canPlay = { image -> image.attachment?.kind == AttachmentKind.Image },
        row = { entry ->
            // Cached per entry, like `target` above, so recomposition does not resolve it again.
            val item = remember(entry.id, contents) {
                // An entry that cannot become a play item renders no row at all.
                sharedMediaPlayItem(contents, client, remote, lib, entry)
            } ?: return@ChatSharedMediaPanel
            val upcoming = remember(lib, entry, contents, client, remote) {
                { sharedMediaQueue(lib, contents, client, remote, entry.tab) }
            }
            if (entry.tab == SharedMediaTab.Music) {
                // Music rows prefer metadata NowPlaying knows for this play item id. They fall
                // back to the entry name and a fixed artist label, and the duration is shown only
                // when it is positive.
                val eyebrow = NowPlaying.known.collectAsState().value[item.id]
                val duration = (eyebrow?.durationMs ?: 0L).takeIf { it > 0 }?.let(::playClock)
                AudioListRow(
                    item = item,
                    queue = upcoming,
                    title = eyebrow?.title ?: entry.name,
                    subtitle = listOfNotNull(eyebrow?.artist ?: "Неизвестен", duration).joinToString(" • "),
                )
            } else {
                // Other tabs use the entry date as the title and join the author and duration as
                // the subtitle.
                AudioListRow(
                    item = item,
                    queue = upcoming,
                    title = viewerWhen(entry.at),
                    subtitle = listOfNotNull(
                        sharedMediaPlace(lib, entry)?.author,
                        entry.durationMs?.let(::playClock),
                    ).joinToString(" • "),
                )
            }
        },
        openCurrent = onClick@{ entry ->
            val item = sharedMediaPlayItem(contents, client, remote, lib, entry) ?: return@onClick
            // The queue is passed as a lambda, so it is built only when NowPlaying asks for it.
            NowPlaying.toggle(item.id, { sharedMediaQueue(lib, contents, client, remote, entry.tab) })
        },
        before = before,
        onTabsAtTop = onTabsAtTop,
        history = history,
    )
}

/**
 * A user item carries media only when its state is null and it has attachments or web links. An
 * agent text carries media when it has media or web links, and other kinds never do.
 */
private fun ChatItem.carries(): Boolean =
    when (this) {
        is ChatItem.User -> state == null && (attachments.isNotEmpty() || SafeLinks.webLinks(text).isNotEmpty())
        is ChatItem.AgentText -> media.isNotEmpty() || SafeLinks.webLinks(text).isNotEmpty()
        else -> false
    }

/** Whether the item's raw row, where one is known, belongs to the conversation. */
private fun ChatItem.isFromConversation(rows: Map<String, RawMessage>): Boolean =
    when (this) {
        is ChatItem.User -> rows[key]?.let { ChatMediaIndex.conversation(it) } ?: true
        is ChatItem.AgentText -> rows[rowId ?: key]?.let { ChatMediaIndex.conversation(it) } ?: true
        else -> false
    }

/** Throws if the building coroutine was cancelled. */
private fun active(context: CoroutineContext) {
    context.ensureActive()
}

/** The place an entry's message came from, if known. */
private fun sharedMediaPlace(library: AgentLibrary, entry: SharedMediaEntry): AgentLibrary.Place? =
    library.places[entry.messageKey]

/** Builds the viewer target for an entry's attachment, with its author, date and caption. */
private fun sharedMediaTarget(
    contents: SessionMessageContents?,
    client: HappierClient,
    remote: RemoteFiles?,
    library: AgentLibrary,
    entry: SharedMediaEntry,
): FileTarget? {
    // With no contents or no attachment handle there is no target.
    contents ?: return null
    // The note joins the author and the date, leaving out the date when the timestamp is not
    // positive; the caption preview is cut to 300 characters.
    return client.mediaRepository.target(
        contents,
        entry.attachment?.handle ?: return null,
        remote,
    )?.copy(
        note = listOfNotNull(
            sharedMediaPlace(library, entry)?.author,
            entry.at.takeIf { it > 0 }?.let(::viewerWhen),
        ).joinToString(" · "),
        caption = MessagePresentation.preview(entry.caption)?.take(300),
    )
}

/**
 * A message is alive only if it resolves to Completed right now; pending or failed outcomes count
 * as gone.
 */
private fun sharedMediaAlive(contents: SessionMessageContents?, entry: SharedMediaEntry): Boolean {
    contents ?: return false
    return contents.resolveNow(entry.message) is ActionOutcome.Completed
}

private fun sharedMediaShow(
    library: AgentLibrary,
    onShowMessage: (String, Long) -> Unit,
    contents: SessionMessageContents?,
    entry: SharedMediaEntry,
) {
    val place = sharedMediaPlace(library, entry)
    when {
        // Jumping to the message needs both a known place and a live message; otherwise only a
        // notice is set.
        place == null || !sharedMediaAlive(contents, entry) -> library.notice = "Сообщение больше недоступно"
        else -> onShowMessage(place.row, place.seq)
    }
}

private fun sharedMediaOpenEntry(
    library: AgentLibrary,
    openFile: (FileTarget) -> Unit,
    openGallery: ((List<FileTarget>, Int) -> Unit)?,
    contents: SessionMessageContents?,
    client: HappierClient,
    remote: RemoteFiles?,
    entry: SharedMediaEntry,
) {
    // The notice is cleared first, so a stale message disappears when the open succeeds.
    library.notice = null
    val target = sharedMediaTarget(contents, client, remote, library, entry)
    if (target == null) {
        library.notice = "Сообщение или файл больше недоступны"
        return
    }
    // Entries outside the Media tab open as a single file without a gallery.
    if (entry.tab != SharedMediaTab.Media) {
        openFile(target)
        return
    }
    // The gallery holds every Media entry in library order and reuses the target already built for
    // the tapped entry.
    val entries = library.library?.entries.orEmpty().filter { it.tab == SharedMediaTab.Media }
    val targets = entries.mapNotNull {
        if (it.id == entry.id) target else sharedMediaTarget(contents, client, remote, library, it)
    }
    // Entries whose target fails are dropped, so the start index is found by matching the file,
    // not by the entry's position. For example, with three media entries where the second fails,
    // tapping the third opens index 1 of two targets.
    val index = targets.indexOfFirst { sameFile(it, target) }
    val open = openGallery
    // Falls back to a single-file open when there is no gallery handler or the file was not found.
    if (open != null && index >= 0) open(targets, index) else openFile(target)
}

private fun sharedMediaPlayItem(
    contents: SessionMessageContents?,
    client: HappierClient,
    remote: RemoteFiles?,
    library: AgentLibrary,
    entry: SharedMediaEntry,
): PlayItem? =
    sharedMediaTarget(contents, client, remote, library, entry)?.let { playItemOf(it, remote, entry.at) }

/**
 * The queue covers the entry's whole tab, oldest first, skipping entries that do not resolve to a
 * play item.
 */
private fun sharedMediaQueue(
    library: AgentLibrary,
    contents: SessionMessageContents?,
    client: HappierClient,
    remote: RemoteFiles?,
    tab: SharedMediaTab,
): List<PlayItem> =
    library.library?.entries.orEmpty()
        .filter { it.tab == tab }
        .sortedBy { it.at }
        .mapNotNull { sharedMediaPlayItem(contents, client, remote, library, it) }

private fun sharedMediaMenus(
    contents: SessionMessageContents?,
    client: HappierClient,
    remote: RemoteFiles?,
    library: AgentLibrary,
    files: FileMenus,
    onShowMessage: (String, Long) -> Unit,
    openFile: (FileTarget) -> Unit,
    openGallery: ((List<FileTarget>, Int) -> Unit)?,
    entry: SharedMediaEntry,
): List<MessageAction> =
    buildList {
        // The show-in-chat action is added even when no target resolves; sharedMediaShow then
        // reports unavailability itself.
        add(MessageAction("Показать в чате", Icons.Outlined.ChatBubbleOutline) {
            sharedMediaShow(library, onShowMessage, contents, entry)
        })
        // The open action and the file menu items appear only when the entry still resolves to a
        // target.
        sharedMediaTarget(contents, client, remote, library, entry)?.let { target ->
            // Music and voice entries get no open action here.
            if (entry.tab != SharedMediaTab.Music && entry.tab != SharedMediaTab.Voice) {
                add(MessageAction("Открыть", Icons.AutoMirrored.Outlined.OpenInNew) {
                    sharedMediaOpenEntry(library, openFile, openGallery, contents, client, remote, entry)
                })
            }
            // The file menu items for the target come after the show and open actions.
            addAll(files.of(target))
        }
    }
