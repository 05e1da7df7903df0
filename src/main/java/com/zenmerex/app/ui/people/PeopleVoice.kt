package com.zenmerex.app.ui.people

/** Longest voice message, in milliseconds. */
internal const val VOICE_MAX_MS = 10 * 60 * 1000

/** Shortest voice message, in milliseconds. */
internal const val VOICE_MIN_MS = 500

/** Number of bars in the voice waveform. */
internal const val WAVE_BARS = 40
