package com.zenmerex.app.ui.files

import androidx.compose.runtime.mutableStateMapOf

import com.zenmerex.app.core.contracts.AttachmentHandle

/** Which media is on an open screen right now. */
class PresentedMedia {
    /**
     * A snapshot map, so callers of ready() see mounts come and go.
     */
    private val views = mutableStateMapOf<Any, Pair<AttachmentHandle, () -> Boolean>>()

    /** Whether a view is mounted, still valid, and holding this handle. Reads snapshot state. */
    fun ready(handle: AttachmentHandle): Boolean = views.values.any { it.first == handle && it.second() }

    /** A view says "I hold [handle] while [valid] says so"; close the result to stop. */
    fun mount(handle: AttachmentHandle, valid: () -> Boolean): AutoCloseable {
        // A fresh key per mount lets two views hold the same handle; closing one leaves the other
        // mounted.
        val key = Any()
        views[key] = handle to valid
        return AutoCloseable { views.remove(key) }
    }
}
