/*
 * Keeps a chat list pinned to its bottom row, which is taken to be item index 0 with a scroll
 * offset under 40 px. One effect watches scroll and layout snapshots to decide whether the user is
 * still following the bottom. The other effects make the shared ChatBottomFollow scroll when there
 * are submissions, when the content changes or when the viewport resizes. All of them read and
 * write that object's following flag, jumpGeneration and submittedBeforeReady.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow

@Composable
fun rememberChatBottomFollow(
    list: LazyListState,
    sessionKey: Any?,
    content: Any?,
    pending: Set<String>,
    ownRows: Map<String, Long>,
    latestSeq: Long,
    enabled: Boolean = true
): ChatBottomFollow {
    // A new follow object, and with it a fresh submission tracker, is created whenever the list or
    // sessionKey changes.
    val follow = remember(list, sessionKey) { ChatBottomFollow(list) }
    val submissions = remember(follow) { ChatSubmissions() }

    LaunchedEffect(follow, enabled) {
        if (!enabled) return@LaunchedEffect
        var seenGeneration = follow.jumpGeneration
        var previous: ChatViewport? = null
        var away = 0f
        var moved = false

        snapshotFlow {
            list.layoutInfo.let { layout ->
                ScrollObservation(
                    scrolling = list.isScrollInProgress,
                    nearBottom = list.firstVisibleItemIndex == 0 && list.firstVisibleItemScrollOffset < 40,
                    offset = list.firstVisibleItemScrollOffset,
                    layout = ChatViewport(
                        width = layout.viewportSize.width,
                        height = layout.viewportSize.height,
                        beforePadding = layout.beforeContentPadding,
                        afterPadding = layout.afterContentPadding,
                        count = layout.totalItemsCount,
                        rows = layout.visibleItemsInfo.map { item ->
                            VisibleChatRow(item.key, item.offset + item.size)
                        }
                    ),
                    generation = follow.jumpGeneration
                )
            }
        }.collect { observation ->
            if (observation.generation != seenGeneration) {
                // A changed jump generation discards the stored layout and the accumulated
                // distance, so offsets from before the jump never count as user movement.
                seenGeneration = observation.generation
                previous = null
                away = 0f
            }

            val old = previous
            // Row bottoms are only comparable when the viewport size and paddings are unchanged;
            // otherwise contentShift stays null.
            val compatible = old != null &&
                old.width == observation.layout.width &&
                old.height == observation.layout.height &&
                old.beforePadding == observation.layout.beforePadding &&
                old.afterPadding == observation.layout.afterPadding
            // Movement of the first row that is visible in both the previous and the current layout
            val contentShift = if (compatible) {
                // For example, if row "a" had its bottom at 500 and now has it at 520, the shift
                // is 20.
                old?.rows?.firstNotNullOfOrNull { row ->
                    observation.layout.rows.firstOrNull { it.key == row.key }?.let { (it.bottom - row.bottom).toFloat() }
                }
            } else {
                null
            }

            if (observation.nearBottom) {
                away = observation.offset.toFloat()
                if (observation.scrolling && (contentShift ?: 0f) > 0f) {
                    follow.following = true
                }
            } else if (follow.following && compatible && old != null) {
                // Positive shifts reduce the distance and negative ones add to it: an away of 30
                // with a shift of -15 gives 45, which stops following.
                contentShift?.let { away = (away - it).coerceAtLeast(0f) }
                // No row is shared between the two layouts, yet the item count has not changed.
                val wheelAppendedRow = contentShift == null &&
                        old.count > 0 &&
                        old.count == observation.layout.count
                if (away >= 40f || wheelAppendedRow) {
                    follow.following = false
                }
            }
            previous = observation.layout

            // moved remembers a scroll gesture, so this check runs once when the gesture ends.
            if (observation.scrolling) {
                moved = true
            } else if (moved) {
                moved = false
                if (observation.nearBottom) follow.following = true
                if (follow.following) follow.request()
            }
        }
    }

    LaunchedEffect(follow, pending, ownRows, latestSeq, enabled) {
        // The flag survives while the effect is disabled, because enabled is a key: the jump
        // happens on the first run with enabled true.
        if (submissions.added(pending, ownRows, latestSeq, enabled)) follow.submittedBeforeReady = true
        if (enabled && follow.submittedBeforeReady) {
            follow.submittedBeforeReady = false
            follow.jump()
        }
    }

    LaunchedEffect(follow, content, enabled) {
        // Runs again on every content change.
        if (enabled) follow.request()
    }

    LaunchedEffect(follow, enabled) {
        if (!enabled) return@LaunchedEffect
        // Reacts to viewport height or padding changes, but skips the request while the user is
        // scrolling.
        snapshotFlow {
            listOf(
                list.layoutInfo.viewportSize.height,
                list.layoutInfo.beforeContentPadding,
                list.layoutInfo.afterContentPadding
            )
        }.collect { if (!list.isScrollInProgress) follow.request() }
    }
    return follow
}
