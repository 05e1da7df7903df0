package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.SttAction
import java.io.File

/**
 * What this composer is doing with dictation at a given moment. Every case carries exactly the
 * state that phase owns.
 */
sealed interface Dictation {
    /** Mic closed, nothing in flight. The resting state. */
    data object Idle : Dictation

    /** Live capture. `sendAfter`: the transcript is sent once it arrives. */
    data class Recording(
        val opId: String,
        val startedAt: Long,
        val sendAfter: Boolean = false,
    ) : Dictation

    /** Closed audio waiting on the server for its transcript. */
    data class Transcribing(
        val opId: String,
        val sendAfter: Boolean,
        /** Current piece of a split recording. */
        val piece: Int = 0,
        /** Total pieces of a split recording. */
        val pieces: Int = 0,
    ) : Dictation

    /** The saved recording is waiting; the transcription job has not been created yet. */
    data class Waiting(
        val opId: String,
        val message: String,
        val action: SttAction? = null,
        val busy: Boolean = false,
        val offline: Boolean = true,
    ) : Dictation

    /** Transcription failed; the recording is kept so a retry needs no re-record. */
    data class Failed(
        val message: String,
        val audio: File?,
        val retryable: Boolean,
        val jobId: String? = null,
        /** The saved clip is only kept, not transcribed. */
        val saveOnly: Boolean = false,
        /** The piece to discard (`null` = whole clip). */
        val skipPiece: Int? = null,
    ) : Dictation

    /** Dictation cannot be offered for this draft; `message` says why. */
    data class Unavailable(
        val message: String,
        val action: SttAction? = null,
        val busy: Boolean = false,
    ) : Dictation
}
