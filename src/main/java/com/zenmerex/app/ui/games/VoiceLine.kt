package com.zenmerex.app.ui.games

/**
 * Реплика: [key] — её ключ, [text] — её текст.
 */
data class VoiceLine(val key: String, val text: String)
