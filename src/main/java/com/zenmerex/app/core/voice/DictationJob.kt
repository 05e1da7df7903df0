package com.zenmerex.app.core.voice

import kotlinx.serialization.Serializable

/**
 * Serializable state for one dictation. The first six fields are required when
 * decoding; the rest fall back to their defaults when absent.
 */
@Serializable
data class DictationJob(
    val id: String,
    val audio: String,
    val account: String,
    val chat: String,
    val draftBefore: String,
    val createdAt: Long,
    val recording: Boolean = false,
    val tries: Int = 0,
    val pieces: List<SpeechPiece> = emptyList(),
    val heard: List<String> = emptyList(),
    val left: Boolean = false,
    val dismissed: Boolean = false,
)
