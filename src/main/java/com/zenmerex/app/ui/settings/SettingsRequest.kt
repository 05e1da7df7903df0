package com.zenmerex.app.ui.settings

import kotlinx.coroutines.flow.MutableStateFlow

/** Process-wide request to open a settings page. */
object SettingsRequest {
    /** The requested page, or null when there is none. */
    val page = MutableStateFlow<String?>(null)
}
