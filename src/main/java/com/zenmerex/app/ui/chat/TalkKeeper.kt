package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.StateFlow

/** Host-side hooks for a live talk shown by the chat pages. */
interface TalkKeeper {
    /** Called with the live talk when it begins; returns whether it was taken. */
    fun began(live: LiveTalks.Live): Boolean

    /** The whole-screen presentation, if any; none by default. */
    val wholeScreen: WholeScreen? get() = null

    /** False by default. */
    fun away(): Boolean = false

    /** Called when the talk ends. */
    fun ended()
    /** Whether the talk is currently being held. */
    val holding: StateFlow<Boolean>
}
