package com.zenmerex.app.core.emoji

import java.util.BitSet
import kotlin.sequences.Sequence

/**
 * Splits text into emoji and text-presentation runs. [emoji] holds the codepoints that are
 * emoji on their own, [text] the ones that are emoji only when followed by VS16.
 */
class EmojiPresentation(
    private val emoji: BitSet,
    private val text: BitSet,
) {
    /**
     * Emoji and text-presentation runs found in [s], in order; neighbouring runs of the same
     * kind are merged. Characters outside every run are ordinary text.
     */
    fun runs(s: String): List<Run> {
        // Allocated on the first run. Text without runs returns emptyList().
        var out: ArrayList<Run>? = null
        fun add(start: Int, end: Int, emoji: Boolean) {
            val list = out ?: ArrayList<Run>().also { out = it }
            val last = list.lastOrNull()
            // Merge only runs of the same kind that touch. For example, emoji runs 0 until 2 and 2
            // until 4 become 0 until 4.
            if (last != null && last.emoji == emoji && last.range.last + 1 == start)
                list[list.lastIndex] = Run(last.range.first until end, emoji)
            else list.add(Run(start until end, emoji))
        }

        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            val char = Character.charCount(cp)
            // Below U+203C only keycap bases, © and ® can start an emoji.
            if (cp < 0x203C && !keycapBase(cp) && cp != 0xA9 && cp != 0xAE) { i += char; continue }
            val emojiEnd = emojiEnd(s, i)
            if (emojiEnd > i) { add(i, emojiEnd, emoji = true); i = emojiEnd; continue }
            // From U+2190 on, text-presentation symbols and emoji followed by VS15 form text
            // runs; a trailing VS15 belongs to the run.
            var at = i + char
            val next = at(s, at)
            if (
                cp >= TEXT_SYMBOLS_FROM &&
                (text[cp] || (emoji[cp] && next == VS15))
            ) {
                if (next == VS15) at++
                add(i, at, emoji = false)
            }
            i = at
        }
        return out ?: emptyList()
    }

    data class Run(val range: IntRange, val emoji: Boolean)

    private fun emojiEnd(s: String, start: Int): Int {
        var end = element(s, start, joined = false)
        if (end == start) return start
        // Skin tones and tag characters extend the current element; a ZWJ extends it only
        // when another element follows.
        while (end < s.length) {
            val next = s.codePointAt(end)
            if (next in TONES || next in TAGS) end += Character.charCount(next)
            else if (next == ZWJ) {
                // ZWJ is one UTF-16 char, so the joined element starts at end + 1.
                val joined = element(s, end + 1, joined = true)
                if (joined > end + 1) end = joined else break
            } else break
        }
        return end
    }

    /**
     * End of the emoji element starting at [start], or [start] if none starts there. [joined]
     * is true right after a ZWJ, where a text-presentation symbol counts without a selector.
     */
    private fun element(s: String, start: Int, joined: Boolean): Int {
        if (start >= s.length) return start
        val cp = s.codePointAt(start)
        val i = start + Character.charCount(cp)
        val v = at(s, i)
        if (keycapBase(cp))
            // A keycap needs the base plus U+20E3, optionally with VS16 between. For example, "#",
            // VS16, U+20E3 ends at start + 3.
            return if (v == KEYCAP) i + 1 else if (v == VS16 && at(s, i + 1) == KEYCAP) i + 2 else start
        return when {
            emoji[cp] -> when (v) {
                // VS15 forces text presentation, so no emoji element starts here.
                VS15 -> start
                VS16 -> i + 1
                else -> i
            }
            !text[cp] -> start
            v == VS16 -> i + 1
            v == VS15 -> start
            // The tone is left unconsumed so the loop in emojiEnd adds it to the element.
            v in TONES -> i
            joined -> i
            v != ZWJ -> start
            // A text symbol followed by ZWJ counts only if another element follows the ZWJ. The
            // ZWJ itself is taken by emojiEnd.
            element(s, i + 1, joined = true) > i + 1 -> i
            else -> start
        }
    }

    private fun keycapBase(cp: Int) = cp in '0'.code..'9'.code || cp == '#'.code || cp == '*'.code

    /**
     * -1 matches none of the selector, keycap or ZWJ constants.
     */
    private fun at(s: String, i: Int) = if (i < s.length) s.codePointAt(i) else -1

    companion object {
        /** Lowest codepoint that can start a text-presentation run. */
        const val TEXT_SYMBOLS_FROM = 0x2190
        const val VS15 = 0xFE0E
        const val VS16 = 0xFE0F
        const val KEYCAP = 0x20E3
        const val ZWJ = 0x200D

        private val TONES = 0x1F3FB..0x1F3FF
        private val TAGS = 0xE0020..0xE007F

        /**
         * [sequences] are the emoji sequences a font supports: a single codepoint marks emoji
         * presentation, a codepoint followed only by VS16 marks text presentation.
         */
        fun of(sequences: Sequence<String>): EmojiPresentation {
            val emoji = BitSet()
            val text = BitSet()
            sequences.forEach { seq ->
                if (seq.isEmpty()) return@forEach
                val base = seq.codePointAt(0)
                val baseLen = Character.charCount(base)
                when {
                    baseLen == seq.length -> emoji.set(base)
                    // A base followed by nothing but VS16 marks text presentation. Longer
                    // sequences are ignored.
                    baseLen + 1 == seq.length && seq[baseLen] == '\uFE0F' -> text.set(base)
                }
            }
            // Skin tones, hair components and regional indicators always count as emoji.
            emoji.set(0x1F3FB, 0x1F400)
            emoji.set(0x1F9B0, 0x1F9B4)
            emoji.set(0x1F1E6, 0x1F200)
            return EmojiPresentation(emoji, text)
        }
    }
}
