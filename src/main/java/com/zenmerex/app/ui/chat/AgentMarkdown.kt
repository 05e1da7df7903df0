/*
 * Renders one agent chat message: it picks the message text, builds the long-press menu, gathers
 * inline pictures and attachment cards, and then lays everything out either as chat bubbles or as
 * flat full-width text, depending on the display preference. The bubbles flag, finalText,
 * hasAttachments and the streaming flag are computed once at the top. Every layout branch below
 * reads them, so they decide together which of the bubble, typing-dots, reaction, time and tail
 * elements appear. Reactions, quick replies and the time label come after the content, in that
 * order.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.CallSplit
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.MessagePresentation
import com.zenmerex.app.core.text.MarkdownMath
import com.zenmerex.app.ui.common.keepsScrollOnSelection
import com.zenmerex.app.ui.files.AttachmentsCard
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.rememberContentMedia
import com.zenmerex.app.ui.files.rememberMessagePictures
import com.zenmerex.app.ui.movies.rememberFilmCards
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.LocalDisplayPrefs

/**
 * Each optional callback that is left null simply drops its menu item. attachmentTarget resolves
 * an attachment handle to a file target and returns null by default.
 */
@Composable
fun AgentMarkdown(
    item: ChatItem.AgentText,
    optionsActive: Boolean = false,
    onOption: ((String) -> Unit)? = null,
    onOptionEdit: ((String) -> Unit)? = null,
    onReply: (() -> Unit)? = null,
    reactions: MessageReactions? = null,
    onForward: (() -> Unit)? = null,
    onSelect: (() -> Unit)? = null,
    onSpeak: (() -> Unit)? = null,
    onForkHere: (() -> Unit)? = null,
    onAsk: ((String) -> Unit)? = null,
    group: BubbleGroup = BubbleGroup(),
    content: MessageContent? = null,
    attachmentTarget: (AttachmentHandle) -> FileTarget? = { null },
    resolvedCopyText: String? = null,
    label: @Composable ((Modifier) -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onDeleteAfter: (() -> Unit)? = null,
) {
    // Если есть разобранное содержимое, показывается его текст вместо исходного.
    val spoken = if (content != null) item.copy(text = content.text) else item
    // Holds the plain-text clipboard, which the Markdown, code and formula copy actions use;
    // "Копировать ответ" goes through the rich-copy helper instead.
    val clipboard = LocalClipboardManager.current
    val copyRich = rememberRichCopy()
    // When true, the message uses bubble layout; when false, it uses flat, padded text.
    val bubbles = LocalDisplayPrefs.current.agentBubbles
    // Пункты контекстного меню сообщения.
    val actions = buildList {
        // The menu keeps the order in which items are added: speak, reply, forward and select
        // first, then the copy actions, then fork and delete.
        onSpeak?.let { add(MessageAction("Озвучить", Icons.AutoMirrored.Outlined.VolumeUp, it)) }
        onReply?.let { add(MessageAction("Ответить", Icons.AutoMirrored.Outlined.Reply, it)) }
        onForward?.let { add(MessageAction("Переслать", Icons.AutoMirrored.Outlined.Forward, it)) }
        onSelect?.let { add(MessageAction("Выбрать", Icons.Outlined.CheckCircle, it)) }
        // Copy actions exist only for non-blank text, so a reply that has only attachments, or a
        // streaming reply still empty, offers none.
        if (spoken.text.isNotBlank()) {
            // The list holds two fixed copy actions, then up to five code-block actions numbered
            // from 1, then up to five formula actions.
            addAll(
                listOf(
                    MessageAction("Копировать ответ", Icons.Outlined.ContentCopy) { copyRich(BubbleText.clip(spoken.text)) },
                    MessageAction("Копировать как Markdown", Icons.Outlined.Code) { clipboard.setText(AnnotatedString(spoken.text)) },
                ) + codeBlocks(spoken.text).take(5).mapIndexed { index, code ->
                    MessageAction("Копировать код ${index + 1}", Icons.Outlined.Code) {
                        clipboard.setText(AnnotatedString(code))
                    }
                } + MarkdownMath.formulas(spoken.text).let { formulas ->
                    // Выносные формулы в приоритете; если их нет — все формулы текста.
                    val actionFormulas = formulas.filter { it.display }.ifEmpty { formulas }
                    // Labels use the size of the whole filtered list, not just the first five. One
                    // formula gets "Копировать как LaTeX"; two display formulas plus three inline
                    // ones give "формулу 1" and "формулу 2", and the inline ones are ignored.
                    actionFormulas.take(5).mapIndexed { index, formula ->
                        MessageAction(
                            if (actionFormulas.size == 1) "Копировать как LaTeX"
                            else "Копировать формулу ${index + 1}",
                            Icons.Outlined.Code,
                        ) { clipboard.setText(AnnotatedString(formula.copyText)) }
                    }
                }
            )
        }
        // Fork and the delete actions from deleteActions always come last.
        onForkHere?.let { add(MessageAction("Ответвить отсюда", Icons.Outlined.CallSplit, it)) }
        addAll(deleteActions(onDelete, onDeleteAfter))
    }
    // finalText is null for blank text, and every branch below uses that null to mean there is no
    // text to draw.
    val finalText = spoken.text.takeIf { it.isNotBlank() }
    // pictures.inText is passed on to rememberContentMedia, and pictures.images is provided as
    // LocalInlineImages further down.
    val pictures = rememberMessagePictures(spoken.text, content, attachmentTarget)
    // Вложения из содержимого и карточки фильмов по тексту.
    val contentFiles = if (content != null) rememberContentMedia(content, attachmentTarget, pictures.inText) else emptyList()
    // Content media comes first and film cards found in the text follow; without content, only
    // film cards can appear.
    val attachments = contentFiles + rememberFilmCards(spoken.text)
    val hasAttachments = attachments.isNotEmpty()
    // In bubble mode, an edge shared with a neighbouring grouped message gets 1dp of padding and a
    // free edge gets 6dp. A message in the middle of a group therefore gets 1dp top and bottom.
    val mods = Modifier.fillMaxWidth().then(
        if (bubbles) Modifier.bubbleRow(mine = false)
            .padding(top = if (group.top) 1.dp else 6.dp, bottom = if (group.bottom) 1.dp else 6.dp)
        else Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
    )
    Column(modifier = mods.keepsScrollOnSelection(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The optional label is aligned with the bubble body in bubble mode, or nudged 4dp left in
        // flat mode.
        label?.invoke(if (bubbles) Modifier.bubbleBody(mine = false) else Modifier.offset(x = (-4).dp))
        val pick = reactions?.pick
        val body = finalText?.let { MessageBody(it, onAsk = onAsk) }
        // A time is shown only for a finished message with a positive createdAt; a streaming reply
        // never shows one.
        val clock = if (!spoken.streaming && spoken.createdAt > 0L) bubbleClock(spoken.createdAt) else null
        MessageMenuArea(actions, Modifier, true, pick, onAsk, body) {
            // Everything composed inside the menu area can read this message's inline images
            // through LocalInlineImages.
            CompositionLocalProvider(LocalInlineImages provides pictures.images) {
                // Animates the height as streamed text or typing dots change the content size.
                Column(modifier = Modifier.animateContentSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // В пузырьковом режиме реакции и время рисует сам пузырь.
                    val simple = bubbles && (hasAttachments || finalText != null)
                    // When there are attachments in bubble mode, the attachments and the text
                    // share one bubble. Its tail is drawn only at the bottom of a group, and only
                    // when some attachment is not overText or there is text.
                    if (bubbles && hasAttachments) {
                        // Вложения и текст в одном пузыре.
                        val agentBg = LocalAppTokens.current?.agentBubble ?: MaterialTheme.colorScheme.surfaceContainer
                        val agentFg = LocalAppTokens.current?.agentBubbleText ?: MaterialTheme.colorScheme.onSurface
                        MessageBubble(
                            mine = false, group = group, text = spoken.text,
                            time = clock,
                            reactions = reactions,
                            tailed = !group.bottom && (attachments.any { !it.overText } || finalText != null),
                            incomingFill = agentBg,
                        ) { _ ->
                            AttachmentsCard(attachments, true, Modifier)
                            // finalText is non-null here, so spoken.text is the same non-blank
                            // text.
                            if (finalText != null) ChatMarkdown(spoken.text, chatMarkdownColors(), chatMarkdownTypography(agentFg))
                        }
                    } else {
                        // Вложения, помеченные overText, стоят над текстом.
                        AttachmentsCard(
                            attachments.filter { it.overText },
                            false,
                            Modifier.offset(x = -BubbleTail).padding(bottom = if (finalText != null) 6.dp else 0.dp),
                        )
                        if (finalText != null) {
                            if (bubbles) {
                                val agentBg = LocalAppTokens.current?.agentBubble ?: MaterialTheme.colorScheme.surfaceContainer
                                val agentFg = LocalAppTokens.current?.agentBubbleText ?: MaterialTheme.colorScheme.onSurface
                                // Bubble mode with attachments took the branch above, so
                                // hasAttachments is false here and the tail depends only on
                                // whether the reply is still streaming.
                                MessageBubble(
                                    mine = false, group = group, text = finalText,
                                    time = clock,
                                    reactions = reactions,
                                    tailed = !hasAttachments && !spoken.streaming,
                                    incomingFill = agentBg,
                                ) { _ ->
                                    ChatMarkdown(spoken.text, chatMarkdownColors(), chatMarkdownTypography(agentFg))
                                    if (spoken.streaming && !hasAttachments) TypingDots(Modifier.padding(top = 4.dp))
                                }
                            } else if (!hasAttachments && !spoken.streaming && MessagePresentation.emojiCount(finalText) > 0) MessageBubble(mine = false, group = group, text = finalText, time = if (spoken.createdAt > 0L) bubbleClock(spoken.createdAt) else null) { _ ->
                            } else {
                                // Reached in flat mode whenever attachments exist, the reply is
                                // streaming, or the text has no emoji. Otherwise the emoji-only
                                // bubble above handles the text and carries its own time.
                                MessageText { ChatMarkdown(spoken.text, chatMarkdownColors(), chatMarkdownTypography()) }
                                if (spoken.streaming && !hasAttachments) TypingDots(Modifier.padding(top = 4.dp))
                            }
                        } else if (spoken.streaming && !hasAttachments) {
                            // A streaming reply with no text yet and no attachments shows only the
                            // typing dots.
                            TypingDots(Modifier.padding(top = 4.dp))
                        }
                        // Остальные вложения идут под текстом.
                        AttachmentsCard(attachments.filter { !it.overText }, false, Modifier.offset(x = -BubbleTail).padding(top = 6.dp))
                        // When attachments exist, the dots go below the lower attachments card
                        // instead of under the text.
                        if (spoken.streaming && hasAttachments) TypingDots(Modifier.padding(top = 4.dp))
                    }
                    // Reactions go below unless a bubble drew them (only an emoji-only bubble does). In
                    // bubble mode a streaming reply with no text and no attachments still gets this strip.
                    if (reactions != null && !(simple && MessagePresentation.emojiCount(spoken.text) > 0)) {
                        // For example, in bubble mode a reply reading only "👍" makes simple true
                        // and emojiCount positive, so this strip is skipped. In flat mode simple
                        // is false, so the strip is drawn whenever reactions is non-null.
                        ReactionStrip(
                            reactions.list, false, reactions.agentName, reactions.pick?.pick, reactions.fresh,
                            withFaces = reactions.who,
                        )
                    }
                    // Quick replies appear whenever options exist, even while streaming;
                    // optionsActive decides whether they respond.
                    if (spoken.options.isNotEmpty()) QuickReplies(spoken.options, optionsActive, onOption, onOptionEdit)
                    // The label appears only in flat mode, or in bubble mode with no text and no
                    // attachments, for a finished message with a positive createdAt. For example,
                    // a flat "Hello" shows the label, while a flat "🎉" without attachments skips
                    // it because its emoji bubble already shows the time.
                    if (!simple && !spoken.streaming && spoken.createdAt > 0L && (hasAttachments || MessagePresentation.emojiCount(spoken.text) == 0)) {
                        MessageTimeLabel(spoken.createdAt, Modifier.padding(top = 2.dp))
                    }
                }
            }
        }
    }
}
