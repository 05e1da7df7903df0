package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow

import com.zenmerex.app.core.contracts.ActionOutcome
import com.zenmerex.app.core.contracts.AttachmentKind
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.ForegroundChat
import com.zenmerex.app.ui.files.PresentedMedia

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.transformLatest

/**
 * A short settle before a repeated read is sent.
 *
 * The first read after the chat becomes visible goes out immediately (unless the whole tail is required). Later reads wait
 * for this long, so a burst of updates coalesces into a single send. Once the chat leaves the screen, the next read counts
 * as fresh again.
 */
const val READ_DEBOUNCE_MS = 400L

/** How often [rememberChatOnScreen] re-reads the window-visibility probe when no foreground event reports a change. */
const val READ_POLL_MS = 250L

@Composable
fun rememberChatOnScreen(sessionId: String?, windowOnScreen: (() -> Boolean)?): Boolean {
    // produceState keys include sessionId and the probe so a session switch re-subscribes against the new conversation.
    val checkNow = rememberUpdatedState(windowOnScreen)
    val on by produceState(windowOnScreen?.invoke() ?: ForegroundChat.canRead(), sessionId, windowOnScreen) {
        fun canRead(): Boolean = checkNow.value?.invoke() ?: ForegroundChat.canRead()
        merge(
            snapshotFlow { canRead() },
            ForegroundChat.visibilityChanges.map { canRead() },
        ).collectLatest {
            // collectLatest cancels any polling loop still running when a new snapshot or event
            // arrives.
            value = canRead()
            // Poll a few times while the chat can't be read yet, then keep polling while it can,
            // so a change that no event reports is still picked up.
            var polls = 0
            // A not-readable result is re-checked at most 4 times, about 1000 ms at 250 ms each,
            // then left until an event arrives.
            while (!value && polls < 4) {
                polls++
                delay(READ_POLL_MS)
                value = canRead()
            }
            // While readable, polling never stops, so losing visibility without an event is seen
            // within READ_POLL_MS. Once the value turns false, the block ends and waits for the
            // next event.
            while (value) {
                delay(READ_POLL_MS)
                value = canRead()
            }
        }
    }
    return on
}

/**
 * Whether some part of [item] lies inside the viewport, content padding excluded.
 */
fun LazyListLayoutInfo.shows(item: LazyListItemInfo): Boolean {
    val start = viewportStartOffset + beforeContentPadding
    val end = viewportEndOffset - afterContentPadding
    // end > start rejects padding that covers the viewport, and zero-size items never count;
    // partial overlap is enough.
    return end > start && item.size > 0 && item.offset < end && item.offset + item.size > start
}

/**
 * True only when every unread item with files is resolved and fully on screen with its media
 * ready; an empty list gives true.
 */
fun unreadAttachmentsPresented(
    items: List<ChatItem>,
    cursor: Long?,
    contents: SessionMessageContents?,
    layout: LazyListLayoutInfo,
    media: PresentedMedia,
): Boolean = items.all { item ->
    val (hasFiles, seq) = when (item) {
        is ChatItem.AgentText -> (item.media.isNotEmpty() || item.refs.isNotEmpty()) to item.seq
        is ChatItem.User -> item.attachments.isNotEmpty() to item.seq
        else -> false to null
    }
    // Items without files, or already behind the read cursor, need no proof.
    if (!hasFiles || (seq != null && seq > 0 && cursor != null && seq <= cursor)) return@all true
    // An item with files but no positive seq cannot be placed against the cursor, so it blocks.
    if (seq == null || seq <= 0) return@all false
    val resolved = contents?.let { source ->
        source.shown(item.key)?.takeIf { source.resolveNow(it.message) is ActionOutcome.Completed && source.fileReferencesResolved }
    } ?: return@all false
    // Content without attachment descriptors has nothing to present.
    if (resolved.attachments.isEmpty()) return@all true
    val layoutInfo = layout.visibleItemsInfo.firstOrNull { it.key == item.key } ?: return@all false
    // Unlike shows, this requires the item to lie wholly inside the padded viewport.
    layout.shows(layoutInfo) && layoutInfo.offset >= layout.viewportStartOffset + layout.beforeContentPadding &&
        layoutInfo.offset + layoutInfo.size <= layout.viewportEndOffset - layout.afterContentPadding &&
        resolved.attachments.isNotEmpty() &&
        resolved.attachments.all { descriptor ->
            descriptor.unavailable == null && when (descriptor.kind) {
                // Only images and videos must have their media ready; other kinds count once no
                // descriptor is unavailable.
                AttachmentKind.Image, AttachmentKind.Video -> media.ready(descriptor.handle)
                else -> true
            }
        }
}

/**
 * Reads `session` once its newest item is visible on screen, debounced by message `seq`.
 */
@Composable
fun ReadVisibleChat(
    client: HappierClient,
    /** The session to mark read; null while none is open. */
    session: SessionInfo?,
    listState: LazyListState,
    /** The key of the newest item; it must be visible before a read is sent. */
    latestItemKey: String?,
    /** Whether the transcript has been presented; no read is sent before. */
    transcriptReady: Boolean,
    onScreen: Boolean,
    windowOnScreen: (() -> Boolean)? = null,
    /** Requires the newest item to be visible in full, and delays even the first read. */
    wholeTail: Boolean = false,
    onRead: suspend (String, Long) -> Unit = remember(client) { { id, _ -> client.setReadState(id, true) } },
    onReadPending: (String, Long) -> Unit = { _, _ -> },
) {
    val checkNow = rememberUpdatedState(windowOnScreen)
    val latestVisible by remember(listState, latestItemKey, transcriptReady, wholeTail) {
        derivedStateOf {
            // The newest item must be on screen, and wholly so when wholeTail is set.
            val layout = listState.layoutInfo
            transcriptReady && latestItemKey != null && layout.visibleItemsInfo.any {
                // wholeTail checks only the bottom edge; the top is already covered by shows.
                it.key == latestItemKey && layout.shows(it) && (!wholeTail || it.offset + it.size <= layout.viewportEndOffset - layout.afterContentPadding)
            }
        }
    }
    DisposableEffect(session?.id, windowOnScreen) {
        val sessionSnapshot = session?.id
        // A fresh identity for each effect run lets onDispose remove only this registration.
        val owner = Any()
        if (sessionSnapshot != null) {
            if (windowOnScreen != null) ForegroundChat.showInWindow(owner, sessionSnapshot, windowOnScreen) else ForegroundChat.sessionId = sessionSnapshot
        }
        // Clear only our registration: a newer owner may already have replaced ours.
        onDispose {
            if (windowOnScreen != null) ForegroundChat.hideInWindow(owner)
            else if (sessionSnapshot != null && ForegroundChat.sessionId == sessionSnapshot) ForegroundChat.sessionId = null
        }
    }
    val personHere by produceState(ForegroundChat.personHere()) {
        ForegroundChat.visibilityChanges.collect { value = ForegroundChat.personHere() }
    }
    val effectiveVisible = onScreen && latestVisible && personHere
    LaunchedEffect(session?.id, effectiveVisible) {
        session?.id?.takeIf { effectiveVisible && ForegroundChat.canReadIn(checkNow.value) }?.let(ForegroundChat::chatShown)
    }
    // These let the effect keyed only on client and session id see current values without
    // restarting, which would reset first.
    val currentSession = rememberUpdatedState(session); val currentOnScreen = rememberUpdatedState(onScreen && personHere); val currentLatest = rememberUpdatedState(latestVisible)
    val latestRead = rememberUpdatedState(onRead); val latestPending = rememberUpdatedState(onReadPending)
    LaunchedEffect(client, session?.id) {
        var first = true
        // Only unread or untracked sessions are read; each new seq seen while visible asks for another read.
        snapshotFlow {
            val sessionValue = currentSession.value?.takeIf { it.unread || it.untracked }
            Triple(currentOnScreen.value, currentLatest.value, sessionValue?.seq)
        }.transformLatest { (visible, latest, seq) ->
            if (!visible) { first = true; return@transformLatest }
            if (!latest || seq == null) return@transformLatest
            // This runs for every seq seen before the debounce, even when the read that follows is
            // cancelled.
            currentSession.value?.id?.let { latestPending.value(it, seq) }
            // transformLatest cancels this delay whenever the triple changes, so a newer seq
            // within 400 ms replaces the pending one and only the last is emitted.
            if (!first || wholeTail) {
                delay(READ_DEBOUNCE_MS)
            }
            first = false
            emit(seq)
        }.collect { seq ->
            val current = currentSession.value
            // State can change between emit and collect, so everything is checked again; a
            // different seq means a newer message has arrived.
            if (current == null || current.seq != seq || (!current.unread && !current.untracked) || !currentOnScreen.value || !currentLatest.value ||
                !ForegroundChat.canReadIn(checkNow.value)
            ) return@collect
            // A failing read is dropped without ending collection; it is retried only when the
            // observed triple changes.
            runCatching { latestRead.value(current.id, seq) }
        }
    }
}
