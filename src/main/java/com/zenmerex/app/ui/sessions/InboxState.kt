/*
 * Turns the session list, event feed, hidden failures, account settings and unread counts into one
 * inbox model for the UI. Each source is collected as Compose state and passed to InboxModel.build
 * along with the current time. The result is cached with remember and rebuilt whenever an input
 * changes or a 15-second tick advances.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember

import com.zenmerex.app.core.inbox.InboxChannel
import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.LocalChatStatus

import kotlinx.coroutines.delay

/**
 * Входящие: live-список сессий + фид событий + скрытые неудачи,
 * пересчитываемый по тику 15 с.
 */
@Composable
internal fun rememberInboxModel(
    client: HappierClient, feed: InboxFeed, failures: InboxFailures,
): InboxModel {
    val sessions by client.sessions.collectAsState()
    val events by feed.items.collectAsState()
    val hidden by failures.hidden.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val shown = InboxChannel.shown(settings)
    val counts by client.unreadCounter.counts.collectAsState()
    // The counter goes up by one every 15000 ms while this composable stays in composition. It
    // serves only as a remember key, so time-based parts of the model refresh even when no data
    // changes.
    val tick by produceState(0) { while (true) { delay(15_000); value++ } }
    val status = LocalChatStatus.current
    // The current time is not a key, so it is read again only when the tick or another input
    // changes.
    return remember(sessions, events, hidden, shown, tick, status, counts) {
        InboxModel.build(sessions, events, System.currentTimeMillis(), hidden, shown, status, counts)
    }
}
