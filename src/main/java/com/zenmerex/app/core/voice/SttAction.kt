package com.zenmerex.app.core.voice

/**
 * An action label, with optional state texts `enableOn`/`voiceOn` for toggled actions.
 */
data class SttAction(val label: String, val enableOn: String? = null, val voiceOn: String? = null)
