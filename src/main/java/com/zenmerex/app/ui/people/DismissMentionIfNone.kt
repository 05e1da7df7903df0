package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.people.Mentions

// Clears the dismissed mention once no mention is being typed.
internal suspend fun dismissMentionIfNone(
    typingMention: Mentions.Typing?,
    mentionDismissed: MutableState<Int?>
) {
    // Only clears the dismissal; one set by Esc stays while that mention is still typed.
    if (typingMention == null) mentionDismissed.value = null
}
