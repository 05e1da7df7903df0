package com.zenmerex.app.ui.assistants

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * App-wide request to show one assistant's schedule: holds the requested session id,
 * or null when nothing is requested.
 */
object AssistantScheduleRequest {
    /**
     * StateFlow keeps only the latest id; assigning an equal id emits nothing.
     */
    val session = MutableStateFlow<String?>(null)
}
