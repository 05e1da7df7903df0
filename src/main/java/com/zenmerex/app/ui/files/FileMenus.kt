package com.zenmerex.app.ui.files

import com.zenmerex.app.ui.chat.MessageAction
import com.zenmerex.app.ui.chat.forwardFileAction
import com.zenmerex.app.ui.chat.saveAction

/**
 * Builds the long-press menu actions for a file: save, forward and reveal.
 */
class FileMenus(
    private val save: ((FileTarget) -> Unit)?,
    private val forward: ((FileTarget) -> Unit)?,
    val saves: ChatSaves?,
    private val revealer: Revealer?,
) {
    /**
     * Actions always come in save, forward, reveal order, and unavailable ones are dropped.
     * Forward also needs media on the target.
     */
    fun of(target: FileTarget): List<MessageAction> = listOf(
        save?.let { explicit ->
            val saved = saves?.savedCopy(target)
            // A saved copy only marks the action as already saved. Clicking still runs the
            // explicit save.
            saveAction(target, saved != null) { explicit(target) }
        },
        forward?.takeIf { target.media != null }?.let { send ->
            forwardFileAction { send(target) }
        },
        // Reveal is offered only when the revealer resolves a file for the target.
        revealer?.takeIf { it.fileFor(target) != null }?.let { reveal ->
            revealAction(reveal, target)
        },
    ).filterNotNull()

    /** Click handler that saves the target, or null when saving is not available. */
    fun saver(target: FileTarget): (() -> Unit)? = save?.let { system -> { system(target) } }
}
