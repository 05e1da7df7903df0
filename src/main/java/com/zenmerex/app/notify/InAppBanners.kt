/*
 * Holds at most one in-app banner in a StateFlow that surfaces observe. show overwrites whatever
 * is current.
 */
package com.zenmerex.app.notify

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Flow-backed in-app banner store. Surfaces show the current banner and dismiss it.
 * A freshly shown banner replaces any prior one.
 */
object InAppBanners {
    data class Banner(
        val sessionId: String,
        val category: NotifyCategory,
        val title: String,
        val text: String,
        val personId: String?,
        val assistantPack: String? = null,
    )

    private val _current = MutableStateFlow<Banner?>(null)
    val current: StateFlow<Banner?> = _current

    fun show(b: Banner) {
        _current.value = b
    }

    /** Dismiss the banner for [sessionId], or whatever is showing when null. */
    fun dismiss(sessionId: String? = null) {
        // With an id, the banner is cleared only when it matches. A late dismiss("a") leaves a
        // newer banner for "b" in place, and dismiss() clears any banner.
        _current.update { current -> if (sessionId == null || current?.sessionId == sessionId) null else current }
    }
}
