package com.zenmerex.app.ui.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

import com.zenmerex.app.ui.emoji.withEmojiFont

/**
 * Renders the composer as Markdown while keeping the **raw** markdown in the
 * text field — every marker is preserved in the underlying text, only its
 * appearance changes.
 *
 * The styling derivation itself lives in [MarkdownInput.annotate]; this class
 * aligns tables, draws the boxes when [note] is set, applies the emoji font and
 * combines the offset mappings.
 */
class MarkdownVisualTransformation(
    /** Subdued marker color. */
    private val marker: Color,
    /** Accent color for the markers. */
    private val accent: Color,
    /** Note accent; when null, no boxes are drawn. */
    private val note: Color? = null,
    /** The box stroke color; defaults to [marker]. */
    private val box: Color = marker,
) : VisualTransformation {

    /**
     * Tables are aligned first, so the styling and the boxes both work on the aligned text, not
     * the raw input.
     */
    override fun filter(text: AnnotatedString): TransformedText {
        val aligned = MarkdownInput.alignTables(text.text)
        val styled = MarkdownInput.annotate(aligned.text, marker, accent, note)
        if (note == null) {
            return TransformedText(withEmojiFont(styled), aligned.mapping)
        }
        // Boxes are laid over the already styled text, so the styling carries into the boxed
        // result.
        val box = MarkdownInput.boxes(styled, accent, box)
        // Stack the boxes' mapping on top of the one alignTables produced; an identity
        // mapping from boxes() leaves the aligned mapping as it is.
        val mapping = if (box.second === OffsetMapping.Identity) aligned.mapping else object : OffsetMapping {
            // Original offsets pass through alignment, then boxes. If alignment maps 5 to 7 and
            // boxes map 7 to 9, original 5 lands at 9.
            override fun originalToTransformed(offset: Int): Int =
                box.second.originalToTransformed(aligned.mapping.originalToTransformed(offset))
            // The reverse runs in the opposite order: boxes first, then alignment.
            override fun transformedToOriginal(offset: Int): Int =
                aligned.mapping.transformedToOriginal(box.second.transformedToOriginal(offset))
        }
        return TransformedText(withEmojiFont(box.first), mapping)
    }

    /**
     * Instances built with the same colors compare equal, so an equal rebuild counts as the same
     * transformation.
     */
    override fun equals(other: Any?): Boolean =
        other is MarkdownVisualTransformation &&
            other.marker == marker && other.accent == accent && other.note == note &&
            other.box == box
    /**
     * box is left out of the hash. Equal instances still hash alike, since equals checks box too.
     */
    override fun hashCode(): Int = ((marker.hashCode() * 31 + accent.hashCode()) * 31) + (note?.hashCode() ?: 0)
}
