package com.zenmerex.app.ui.people

/**
 * A recorded clip: the WAV bytes, the duration in milliseconds, and a
 * downsampled amplitude envelope for drawing it as a waveform.
 */
class VoiceClip(val bytes: ByteArray, val durationMs: Int, val wave: ByteArray)
