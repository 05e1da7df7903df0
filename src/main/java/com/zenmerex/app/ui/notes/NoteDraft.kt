package com.zenmerex.app.ui.notes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.zenmerex.app.core.plans.NoteMarkdown
import com.zenmerex.app.ui.chat.MarkdownInput

import java.util.UUID

/**
 * The editor's working copy of a note: the body broken into words cards and image parts.
 *
 * A placed picture's [Part.Picture.url] is a `note-file:` blob, and the saved note is the text of
 * the parts joined with newlines, each picture as its own image line.
 */
class NoteDraft(text: String) {

    /** Words cards and images interleaved in body order. */
    val parts = mutableStateListOf<Part>().apply { addAll(split(text)) }

    /** The card the toolbar's mark toggles act on. */
    var focused: Part.Words? by mutableStateOf(parts.filterIsInstance<Part.Words>().firstOrNull())

    /** The body as plan text: each card's words and each picture's line, separated by newlines. */
    fun text(): String =
        parts.mapNotNull { part ->
            when (part) {
                is Part.Words -> part.value.text.takeIf { it.isNotEmpty() }
                // The caption is kept on one line so the image line stays whole.
                is Part.Picture -> "![" + part.caption.replace("]", ")").replace("\n", " ").trim() +
                    "](" + part.url + ")"
                // A picture still on its way is not written out.
                is Part.Coming -> null
            }
        }.joinToString("\n")

    /** Replaces the whole body. */
    fun reset(text: String) {
        // The old cards are gone, so focus cannot point at any of them after this.
        parts.clear()
        parts.addAll(split(text))
        // split always ends with a words card, so this finds one for any text.
        focused = parts.filterIsInstance<Part.Words>().firstOrNull()
    }

    /** Applies [change] to the card the user is editing (or the last card when none is focused). */
    fun change(change: (TextFieldValue) -> TextFieldValue) {
        // With no words card at all, the change is dropped without effect.
        val target = focused ?: parts.filterIsInstance<Part.Words>().lastOrNull() ?: return
        target.value = change(target.value)
    }

    /** The marks in effect at the edited card's caret — drives the toolbar's highlight. */
    fun marks(): Set<MarkdownInput.Mark> =
        focused?.let { MarkdownInput.marksAt(it.value) } ?: emptySet()

    /**
     * Starts a picture card and returns it for the caller to await a file on. The edited card is
     * split at the end of the caret's line and the picture card goes between the two halves.
     */
    fun startPicture(name: String): Part.Coming {
        val card = Part.Coming(name)
        // Same fallback as change: with nothing focused, the picture goes after the last words
        // card.
        val at = focused ?: parts.filterIsInstance<Part.Words>().lastOrNull()
        if (at == null) {
            // The empty card after the picture gives the user a place to type below it.
            parts += card
            parts += Part.Words(TextFieldValue(""))
            return card
        }
        val where = parts.indexOf(at)
        val text = at.value.text
        // The caret is the selection's far end, clamped in case the selection outruns the text.
        val caret = at.value.selection.max.coerceIn(0, text.length)
        // The image needs a line of its own, so the part is split after the caret's own line and
        // the rest goes into a new card after the picture.
        val breakAt = text.indexOf('\n', caret).let { if (it < 0) text.length else it }
        // For "ab\ncd" with the caret at 1, the break is at 2: this card keeps "ab" and the new
        // card gets "cd".
        val before = text.substring(0, breakAt)
        // The newline is dropped here because text() puts it back when it joins the parts.
        val after = text.substring(breakAt).removePrefix("\n")
        at.value = TextFieldValue(before, TextRange(before.length))
        val rest = Part.Words(TextFieldValue(after, TextRange(0)))
        // The picture goes first so that the rest of the words follows it.
        parts.add(where + 1, card)
        parts.add(where + 2, rest)
        focused = rest
        return card
    }

    /** Puts the saved blob in place of the card that waited for it. */
    fun placePicture(coming: Part.Coming, blob: String) {
        // The card may already be gone through dropComing or reset, and then the blob is not
        // placed.
        val at = parts.indexOf(coming).takeIf { it >= 0 } ?: return
        parts[at] = Part.Picture("note-file:$blob", "")
    }

    /** Clears a card whose file never came. */
    fun dropComing(coming: Part.Coming) = removeAt(parts.indexOf(coming))

    /** Removes a finished image. */
    fun removePicture(picture: Part.Picture) = removeAt(parts.indexOf(picture))

    /**
     * Clears the card at [at] and joins the words cards on either side of it into the first one.
     * Focus on the second card moves to the joined one.
     */
    private fun removeAt(at: Int) {
        // An index of -1 means the part is no longer in the draft.
        if (at < 0) return
        parts.removeAt(at)
        // After the removal, at points at the part that followed the removed one.
        val before = parts.getOrNull(at - 1) as? Part.Words
        val after = parts.getOrNull(at) as? Part.Words
        if (before != null && after != null) {
            // Empty halves are skipped so the join adds no blank line: "ab" and "" give "ab".
            val joined = listOf(before.value.text, after.value.text).filter { it.isNotEmpty() }
            // The caret lands at the seam, which is the first card's old length, read before the
            // value is replaced.
            before.value = TextFieldValue(joined.joinToString("\n"), TextRange(before.value.text.length))
            // The second card now sits at at.
            parts.removeAt(at)
            if (focused === after) focused = before
        }
    }

    companion object {
        /**
         * The body split into cards and images, in order. A picture line outside a code fence
         * falls on its own; anything else — including picture-shaped examples in fenced code —
         * stays in the words around it.
         */
        fun split(text: String): List<Part> {
            val parts = mutableListOf<Part>()
            val words = mutableListOf<String>()
            var fenced = false

            fun flush() {
                parts += Part.Words(TextFieldValue(words.joinToString("\n")))
                words.clear()
            }

            for (line in text.split('\n')) {
                // A fence line may be indented.
                if (line.trimStart().startsWith("```") || line.trimStart().startsWith("~~~")) {
                    // The fence line itself flips the state, so it is never read as a picture.
                    fenced = !fenced
                }
                val picture = if (fenced) null else NoteMarkdown.pictureLine(line)
                if (picture == null) {
                    words += line
                } else {
                    // This flushes even with no words, so every picture has a words card on each
                    // side: "![a](x)" gives an empty card, the picture and an empty card.
                    flush()
                    parts += Part.Picture(caption = picture.first, url = picture.second)
                }
            }
            // The last flush means the result always ends with a words card.
            flush()
            return parts
        }
    }

    /** A unit of the note's body, shown in its place. */
    sealed interface Part {
        /** A random id unique to this part. */
        val key: String

        /** A contiguous run of body text, edited in its own field. */
        class Words(value: TextFieldValue) : Part {
            /**
             * The key belongs to this object, so it stays the same through edits and changes on a
             * re-split.
             */
            override val key: String = UUID.randomUUID().toString()
            var value by mutableStateOf(value)
            val focus: FocusRequester = FocusRequester()
        }

        /** A placed image with an editable caption. */
        class Picture(val url: String, caption: String) : Part {
            override val key: String = UUID.randomUUID().toString()
            var caption by mutableStateOf(caption)
        }

        /** An image whose file has not landed yet. */
        class Coming(val name: String) : Part {
            override val key: String = UUID.randomUUID().toString()
        }
    }
}
