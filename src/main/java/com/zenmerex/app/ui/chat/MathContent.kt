package com.zenmerex.app.ui.chat

import androidx.compose.foundation.text.InlineTextContent

/**
 * Inline-math images for the bubbles, keyed by the id used in the placeholder
 * text, plus the characters whose math [failed] to draw. [none] is the empty value.
 */
class MathContent(val inline: Map<String, InlineTextContent>, val failed: Set<Char>) {
    companion object {
        /**
         * One shared empty value, with no inline images and no failed characters.
         */
        val none = MathContent(emptyMap(), emptySet())
    }
}
