package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.AppPrefs

/** How many talks show the tap-to-interrupt hint before it is taken as learned. */
private const val INTERRUPT_HINTS = 2

/**
 * The hint that a tap on the face interrupts the answer, while the assistant speaks and [allowed]; shown in the first
 * [INTERRUPT_HINTS] talks only (counted in [prefs]), and never once an interrupt was made.
 */
@Composable
internal fun rememberInterruptHint(speaking: Boolean, prefs: AppPrefs?, allowed: Boolean): String? {
    var counted by remember { mutableStateOf(false) }
    // Read once per talk page: a tap that interrupts marks the hint learned for the next talks.
    val shown = remember { prefs != null && prefs.talkInterruptHints() < INTERRUPT_HINTS }
    LaunchedEffect(speaking) {
        if (speaking && shown && !counted && prefs != null) { counted = true; prefs.countTalkInterruptHint() }
    }
    return if (speaking && shown && allowed) "Нажмите на лицо, чтобы перебить" else null
}

/** What a claimed line of another voice does: tells the computer that phrase [n] was the user's own. */
internal fun otherVoiceAction(talk: com.zenmerex.app.core.voice.Talk, n: Int): suspend () -> String = {
    talk.itsMe(n) ?: "Передано ассистенту как ваша фраза"
}
