/*
 * Adapts a TalkDevices instance into a function from an input name to its note.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.TalkDevices

/** Referência a [TalkDevices.inputNote]. */
class TalkDevicesInputNoteRef(private val receiver: TalkDevices) : (String) -> String? {
    override fun invoke(name: String): String? = receiver.inputNote(name)
}
