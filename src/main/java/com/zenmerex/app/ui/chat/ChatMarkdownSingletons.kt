/*
 * Holds the composable renderers the chat uses for Markdown code fences, code blocks and tables.
 * Both code renderers wrap the library's code element and pass the text on to CopyableCode, while
 * tables are handed whole to ChatTable.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable

import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.compose.elements.MarkdownCodeBlock
import com.mikepenz.markdown.compose.elements.MarkdownCodeFence

object ChatMarkdownSingletons {
    /**
     * The renderer prefers the text codeSource derives from the raw content and node, and falls
     * back to the library-supplied code only when codeSource returns null; language and the code
     * typography style pass through unchanged.
     */
    internal val codeFence: @Composable (MarkdownComponentModel) -> Unit =
        { model ->
            MarkdownCodeFence(
                model.content,
                model.node,
                model.typography.code,
                { code, language, style ->
                    CopyableCode(
                        codeSource(model.content, model.node) ?: code,
                        language,
                        style
                    )
                }
            )
        }

    /**
     * Mirrors codeFence but goes through MarkdownCodeBlock, so both kinds of code element get the
     * same copyable rendering and the same codeSource fallback.
     */
    internal val codeBlock: @Composable (MarkdownComponentModel) -> Unit =
        { model ->
            MarkdownCodeBlock(
                model.content,
                model.node,
                model.typography.code,
                { code, language, style ->
                    CopyableCode(
                        codeSource(model.content, model.node) ?: code,
                        language,
                        style
                    )
                }
            )
        }

    /**
     * Tables use the body text typography rather than the code style, and ChatTable draws all of
     * the table.
     */
    internal val table: @Composable (MarkdownComponentModel) -> Unit =
        { model ->
            ChatTable(model.content, model.node, model.typography.text)
        }
}
