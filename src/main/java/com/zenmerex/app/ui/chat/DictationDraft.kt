package com.zenmerex.app.ui.chat

import androidx.compose.ui.text.input.TextFieldValue
import java.io.File

/**
 * Everything the dictation machine needs about the draft it feeds, and nothing more.
 */
interface DictationDraft {
    /** The draft's textfield value. */
    val value: TextFieldValue

    /** The open chat's key — what a captured operation is matched against for ownership. */
    val key: String

    fun put(v: TextFieldValue)

    /**
     * Optional hook, a no-op by default, so drafts can ignore it.
     */
    fun heard(text: String) {}

    fun aside(v: TextFieldValue) {}

    /** Surface a message to the user. */
    fun say(message: String)

    /** Transform text into the draft's storage form; identity by default. */
    fun stored(text: String): String = text

    /** Send the transcript as a normal prompt. */
    fun send()

    /** Whether this draft accepts captured files through [sendFiles]. */
    val sendsFiles: Boolean get() = false

    /**
     * Does nothing unless overridden; an override should also make [sendsFiles] true, since that
     * defaults to false.
     */
    fun sendFiles(files: List<File>) {}
}
