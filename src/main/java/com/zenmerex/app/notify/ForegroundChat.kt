/*
 * Answers whether a session's chat is currently seen, and whether the person can read it. The main
 * UI reports through sessionId and visibility. Extra windows register with showInWindow and their
 * own in-front check, and hideInWindow removes them. A host hook can also report a session visible
 * elsewhere. All checks are host-supplied lambdas read at call time, so replacing one takes effect
 * on the next query. chatShown clears the session's notification thread and then calls the host's
 * onChatShown.
 */
package com.zenmerex.app.notify

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Whether a session's chat is on screen, read by the notification gate on every
 * delivery. The host sets [visibility] and [sessionId]; [visibilityChanges] ticks
 * whenever the host reports a visibility change.
 */
object ForegroundChat {
    /**
     * The session shown in the main UI; null means none. It counts only while visibility() is
     * true.
     */
    @Volatile var sessionId: String? = null
    /** Whether the app's UI is visible; set by the host, true by default. */
    @Volatile var visibility: () -> Boolean = { true }

    // Other windows showing a session, keyed by a token, each with its own in-front check.
    private val windows = ConcurrentHashMap<Any, Pair<String, () -> Boolean>>()
    /**
     * The default calls visibility() on each read, so a later replacement of visibility still
     * changes this default.
     */
    @Volatile var readability: () -> Boolean = { visibility() }
    // Whether the person is present; true until the host installs a real check.
    @Volatile var presence: () -> Boolean = { true }

    private val changes = MutableStateFlow(0L)
    val visibilityChanges: StateFlow<Long>
        get() = changes

    fun isAppVisible(): Boolean = visibility()

    /**
     * The same token replaces its earlier entry, and several tokens may show one session.
     */
    fun showInWindow(token: Any, sessionId: String, inFront: () -> Boolean) {
        windows[token] = sessionId to inFront
    }

    fun hideInWindow(token: Any) {
        windows.remove(token)
    }

    /** True when this chat is shown in the app or in a registered window that is in front. */
    fun isOnScreen(id: String): Boolean = (isAppVisible() && sessionId == id) || windows.values.any { it.first == id && it.second() }

    /** On screen, or reported visible in another window. */
    fun isSessionVisible(id: String): Boolean = isOnScreen(id) || visibleInAnotherWindow(id)

    /** Whether the session is visible in another window; set by the host, false by default. */
    @Volatile var visibleInAnotherWindow: (String) -> Boolean = { false }

    /** Whether the person can read right now. */
    fun canRead(): Boolean = readability()

    /** [canRead] for the given window's own check, or the app's when null, and only while the person is here. */
    fun canReadIn(window: (() -> Boolean)?): Boolean = (window?.invoke() ?: canRead()) && personHere()

    /** Whether the person is present. */
    fun personHere(): Boolean = presence()

    /** Signals that visibility changed. */
    fun visibilityChanged() {
        // An atomic increment gives each change a distinct value; StateFlow drops equal values, so
        // a plain boolean would miss repeated changes.
        changes.update { it + 1 }
    }

    /** The chat was shown: clears its notification thread and informs the host. */
    fun chatShown(sessionId: String) {
        // The thread is cleared before the host is told.
        NotificationThreads.clear(sessionId)
        onChatShown(sessionId)
    }

    /** Called with the session id whenever a chat is shown; set by the host. */
    @Volatile var onChatShown: (String) -> Unit = { }
}
