package com.zenmerex.app.core.voice

import java.io.File
import java.io.IOException

/**
 * The microphone, recording takes into a file.
 */
interface AudioRecorder {
    /**
     * Whether a take is running now, unlike a finished one whose length elapsedMs still reports.
     */
    val isRecording: Boolean

    /** Milliseconds of the running take, or of the one that has finished. */
    val elapsedMs: Long

    /** The current input level, for a level meter. */
    fun level(): Float

    /** Opens the microphone and starts a take. */
    @Throws(IOException::class)
    fun start(): File

    /** Ends the take and hands over what is in it. */
    fun stop(): File?

    /** Ends the take without handing it over. */
    fun stopQuietly()

    /** Why the microphone did not open, when it did not. */
    val failure: String? get() = null

    /** the file being written. */
    val file: File?
}
