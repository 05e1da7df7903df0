package com.zenmerex.app.core.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Small global holder of update state shared between the app's screens.
 */
object UpdateCenter {

    /** A one-liner: the message, optionally a button, and its kind. */
    data class Note(
        val text: String,
        val action: String? = null,
        val kind: Kind = Kind.Info,
        val onAction: (() -> Unit)? = null
    )

    enum class Kind {
        Info,
        /** A check in flight. */
        Checking,
        Failed
    }

    /** Runs a fresh check; null when none is registered. */
    private val _checker = MutableStateFlow<(() -> Unit)?>(null)
    val checker: StateFlow<(() -> Unit)?> = _checker

    /** The update one-liner, if anything is worth saying. */
    private val _note = MutableStateFlow<Note?>(null)
    val note: StateFlow<Note?> = _note

    /** When this machine last checked. */
    private val _checkedAt = MutableStateFlow<Long?>(null)
    val checkedAt: StateFlow<Long?> = _checkedAt

    /**
     * Passing null unregisters, and a later call replaces the earlier checker.
     */
    fun register(check: (() -> Unit)?) {
        _checker.value = check
    }

    /**
     * Null clears the one-liner.
     */
    fun note(value: Note?) {
        _note.value = value
    }

    /**
     * Overwrites, so the last call wins even with an older time.
     */
    fun checked(at: Long) {
        _checkedAt.value = at
    }

    /** A tick counted up each time the history is asked to show. */
    private val _history = MutableStateFlow(0)
    val history: StateFlow<Int> = _history

    /**
     * StateFlow drops equal values, so a counter rather than a flag makes every request emit.
     */
    fun showHistory() {
        _history.value = _history.value + 1
    }
}
