/*
 * Maps text through transcripts.text and falls back to the input itself when that yields null.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.VoiceTranscripts

private class ChatControllerForwardText(
    private val transcripts: VoiceTranscripts,
) : (String) -> String {
    override fun invoke(text: String): String = transcripts.text(text) ?: text
}
