package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.Transcript
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlin.math.abs

/** Index drift beyond which the remembered place is restored. */
private const val OWN_REACH = 50

/** Rows from the older end within which older pages are requested. */
private const val TOP_AHEAD = 3

/** First retry delay after a failed page load. */
private const val RETRY_FIRST_MS = 2000L

/** Upper bound for the retry delay. */
private const val RETRY_MAX_MS = 60000L

/** Rows at the newest end that still count as reading the newest messages. */
private const val NEWEST_ITEMS = 2

/** How far past the visible rows to look for a neighbouring seq. */
private const val SEEN_REACH = 60

/**
 * Load older pages whenever the list is near its older end and loading is allowed.
 *
 * A failed load is retried with a growing delay; a load that brought nothing new
 * is only repeated after the list has left the older end and come back to it.
 */
@Composable
internal fun OlderPagesAtTop(
    list: LazyListState,
    chat: String?,
    history: () -> Transcript,
    canLoad: Boolean,
    load: suspend () -> Unit,
) {
    // Older rows sit at the high indices. With 20 items, this holds once the last visible index is
    // 16 or more. An empty list never counts.
    val nearTop = remember(list) {
        derivedStateOf {
            val info = list.layoutInfo
            info.visibleItemsInfo.lastOrNull()
                ?.let { it.index >= info.totalItemsCount - 1 - TOP_AHEAD } == true
        }
    }
    val freeToLoad by rememberUpdatedState(canLoad)
    val currentHistory by rememberUpdatedState(history)
    val loadOlder by rememberUpdatedState(load)
    LaunchedEffect(list, chat) {
        var failures = 0
        while (true) {
            snapshotFlow { nearTop.value && freeToLoad }.first { it }
            // Taken before the load so the result can be compared with it.
            val seen = currentHistory()
            loadOlder()
            val now = currentHistory()
            if (now.error != null) {
                // Retry after the backoff, or earlier once the end is reached again.
                val wait = minOf(RETRY_FIRST_MS shl failures.coerceAtMost(6), RETRY_MAX_MS)
                failures++
                withTimeoutOrNull(wait) { backAtTheTop(nearTop) }
            } else {
                // Nothing older came in: ask again only when the end comes back into reach.
                if (now.rows.size == seen.rows.size && now.minSeq == seen.minSeq) {
                    failures = 0
                    backAtTheTop(nearTop)
                }
                failures = 0
            }
        }
    }
}

/** Until the list leaves the older end, then until it comes back to it. */
internal suspend fun backAtTheTop(nearTop: State<Boolean>) {
    snapshotFlow { nearTop.value }.first { !it }
    snapshotFlow { nearTop.value }.first { it }
}

/** Rows from the newest end within which newer pages are requested. */
private const val BOTTOM_AHEAD = 3

/**
 * Load newer pages whenever the list is near its newest end, the chat is active
 * and no load is running.
 */
@Composable
internal fun NewerPagesAtBottom(
    list: LazyListState,
    chat: String?,
    active: Boolean,
    history: () -> Transcript,
    load: suspend () -> Unit,
) {
    val nearBottom = remember(list) {
        derivedStateOf {
            // The newest end is index 0. An empty list also has first index 0, so it needs at
            // least one visible item to count.
            list.layoutInfo.visibleItemsInfo.isNotEmpty() && list.firstVisibleItemIndex <= BOTTOM_AHEAD
        }
    }
    val freeToLoad by rememberUpdatedState(active)
    val currentHistory by rememberUpdatedState(history)
    val loadNewer by rememberUpdatedState(load)
    LaunchedEffect(list, chat) {
        var failures = 0
        while (true) {
            // A load already running blocks the start of another.
            snapshotFlow { nearBottom.value && freeToLoad && !currentHistory().loading }.first { it }
            val seen = currentHistory()
            loadNewer()
            val now = currentHistory()
            // A load that ends after the chat went inactive is neither a failure nor an empty
            // page; the loop simply waits for activity again.
            if (!freeToLoad) {
                failures = 0
            } else if (now.error != null) {
                // Retry after the backoff, or earlier once the end is reached again.
                val wait = minOf(RETRY_FIRST_MS shl failures.coerceAtMost(6), RETRY_MAX_MS)
                failures++
                withTimeoutOrNull(wait) { backAtTheBottom(nearBottom) }
            } else {
                // Nothing newer came in: ask again only when the end comes back into reach.
                if (now.maxSeq == seen.maxSeq) {
                    failures = 0
                    backAtTheBottom(nearBottom)
                }
                failures = 0
            }
        }
    }
}

/** Until the list leaves the newest end, then until it comes back to it. */
internal suspend fun backAtTheBottom(nearBottom: State<Boolean>) {
    snapshotFlow { nearBottom.value }.first { !it }
    snapshotFlow { nearBottom.value }.first { it }
}

/**
 * Keep the first visible item in place when the shown window of rows changes.
 *
 * The first composition only records the stamp. On each later stamp change, unless
 * [skip] says otherwise, the list scrolls back to the remembered item when its index
 * has moved by more than [OWN_REACH] rows.
 */
@Composable
internal fun KeepPlaceAcrossWindow(
    list: LazyListState,
    stamp: Any?,
    keys: () -> List<Any?>,
    head: () -> Int,
    skip: () -> Boolean,
) {
    // Written and read only from effects of the same list, so a plain array suffices.
    val place = remember(list) { arrayOfNulls<Pair<Any, Int>>(1) }
    // The collector keeps the place from the last layout, so when the SideEffect sees a new stamp,
    // place[0] still holds where the user was before the change.
    LaunchedEffect(list) {
        snapshotFlow {
            firstVisiblePlace(list)
        }.collect { visible -> place[0] = visible }
    }
    val latestStamp = remember(list) { arrayOfNulls<Any?>(1) }
    // First composition only establishes the reference window.
    val primed = remember(list) { booleanArrayOf(false) }

    SideEffect {
        if (!primed[0] || stamp != latestStamp[0]) {
            val anchor = place[0]
            val seen = stamp
            // Read before primed is set, so this is false on the first run and no scroll happens
            // then.
            val grew = primed[0]
            latestStamp[0] = seen
            primed[0] = true
            if (grew && !skip() && anchor != null) {
                val (key, anchorOffset) = anchor
                // Read after the change: the index belonging to this frame.
                val index = keys().indexOf(key)
                // head() + index is the key's list position. For example, head 1, index 120 and
                // first visible 10 give a drift of 111, so the list goes back to row 121. A key
                // that is gone (index -1) never scrolls.
                val before = index >= 0 && abs(head() + index - list.firstVisibleItemIndex) > OWN_REACH
                if (before) {
                    list.requestScrollToItem(head() + index, anchorOffset)
                }
            }
        }
    }
}

/** Key and scroll offset of the first visible item, if it has a key. */
private fun firstVisiblePlace(state: LazyListState): Pair<Any, Int>? {
    val first = state.firstVisibleItemIndex
    return state.layoutInfo.visibleItemsInfo.firstOrNull { it.index == first }
        ?.key?.let { key -> key to state.firstVisibleItemScrollOffset }
}

/**
 * Tell the client whether the user is reading older messages of [chat], and which
 * seqs are on screen while doing so.
 */
@Composable
internal fun TellReadingOlder(
    client: HappierClient,
    chat: String?,
    list: LazyListState,
    away: Boolean = false,
    token: Any = remember { Any() },
    seen: (() -> LongRange?)? = null,
) {
    // The first two rows still count as reading the newest messages.
    val scrolledUp by remember(list) { derivedStateOf { list.firstVisibleItemIndex > NEWEST_ITEMS } }
    val reading = scrolledUp || away
    val seenNow by rememberUpdatedState(seen)
    // This restarts when the chat or reading changes. A null chat or not reading clears this
    // token's report.
    LaunchedEffect(chat, reading) {
        if (chat == null || !reading) {
            client.readingOlder(token, null)
            return@LaunchedEffect
        }
        // Each change of the seen range or of scrolling is reported again.
        snapshotFlow { seenNow?.invoke() to list.isScrollInProgress }
            .collect { (range, scrolling) -> client.readingOlder(token, chat, range, scrolling) }
    }
    // Clears this token's report when leaving the composition or when the client changes.
    DisposableEffect(client) {
        onDispose { client.readingOlder(token, null) }
    }
}

/**
 * The seq range of the visible messages, widened by the nearest seq just outside
 * them on each side (within [SEEN_REACH] rows). Null when no seq is found.
 */
internal fun seenSeqs(layout: LazyListLayoutInfo, shown: List<ChatItem>, head: Int): LongRange? {
    fun seqAt(index: Int): Long? {
        val seq = when (val item = shown[index]) {
            is ChatItem.User -> item.seq
            is ChatItem.AgentText -> item.seq
            else -> null
        }
        // Zero or negative seqs count as having no seq.
        return if (seq != null && seq > 0L) seq else null
    }

    // Visible list indices are shifted by head into shown; head rows and rows past shown are
    // dropped.
    val indices = layout.visibleItemsInfo
        .map { it.index - head }
        .filter { it >= 0 && it < shown.size }
    if (indices.isEmpty()) return null
    val low = indices.min()
    val high = indices.max()
    val inside = (low..high).mapNotNull { seqAt(it) }
    // Visible 10..14 with seqs 40..42, seq 38 at row 7 and seq 45 at row 16 give 38..45.
    val edges = listOfNotNull(
        (low - 1 downTo maxOf(0, low - SEEN_REACH)).firstNotNullOfOrNull { seqAt(it) },
        (high + 1..minOf(shown.lastIndex, high + SEEN_REACH)).firstNotNullOfOrNull { seqAt(it) },
    )
    val all = inside + edges
    if (all.isEmpty()) return null
    return LongRange(all.min(), all.max())
}

/** List state for the chat, with prefetching turned off. */
@Composable
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
internal fun chatListState(): LazyListState = rememberLazyListState(prefetchStrategy = NoPrefetch)
