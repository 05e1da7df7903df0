package com.zenmerex.app.core.voice

import kotlinx.serialization.Serializable

/* A voiced segment of a recording, [from, to], and whether it is flagged as overlapping. */
@Serializable data class SpeechPiece(val from: Long, val to: Long, val overlap: Boolean = false)
