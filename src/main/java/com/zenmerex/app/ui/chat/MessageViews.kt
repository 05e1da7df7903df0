/*
 * Renders one outgoing user message in the chat as Compose UI. The message text is replaced by the
 * loaded content when there is any, and its media list is built from that content or from the
 * item's own attachment references. Film cards found in the text are added to that media list.
 * When the message has text, a forward or media, it becomes a long-press menu area around a
 * bubble. Otherwise only a standalone reply quote, reactions and a time label are drawn. A status
 * row below the bubble follows the message's delivery state.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.outlined.CallSplit
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.keepsScrollOnSelection
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.rememberContentMedia
import com.zenmerex.app.ui.files.rememberRefMedia
import com.zenmerex.app.ui.movies.rememberFilmCards
import com.zenmerex.app.ui.theme.LocalExtraColors

const val TYPING_DOTS_TAG = "typing-dots"


/**
 * Every callback is optional. A null callback removes its menu item or status button, so callers
 * control which actions appear by which lambdas they pass.
 */
@Composable
fun UserBubble(
    item: ChatItem.User,
    onRetry: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
    onEditAgain: (() -> Unit)? = null,
    onResend: (() -> Unit)? = null,
    onForkHere: (() -> Unit)? = null,
    onRollbackHere: (() -> Unit)? = null,
    onReply: (() -> Unit)? = null,
    onOpenReply: ((ReplyRef) -> Unit)? = null,
    reactions: MessageReactions? = null,
    onForward: (() -> Unit)? = null,
    onOpenForwardSource: ((String) -> Unit)? = null,
    onSelect: (() -> Unit)? = null,
    onAsk: ((String) -> Unit)? = null,
    group: BubbleGroup = BubbleGroup(),
    content: MessageContent? = null,
    attachmentTarget: (AttachmentHandle) -> FileTarget? = { null },
    resolvedCopyText: String? = null,
    onPause: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onDeleteAfter: (() -> Unit)? = null,
) {
    // Only the text is taken from content. The attachments, reply, forward, state and timestamps
    // still come from item.
    val user = if (content != null) item.copy(text = content.text) else item
    val clipboard = LocalClipboardManager.current
    val copyRich = rememberRichCopy()
    val extra = LocalExtraColors.current
    // Film cards are appended even when there are no file attachments, so a text that yields cards
    // takes the media layout below instead of the plain text layout.
    val attachments = (if (content != null) rememberContentMedia(content, attachmentTarget)
        else rememberRefMedia(user.attachments)) + rememberFilmCards(user.text)
    // Vertical padding is 1dp on a side that joins another bubble of the same group and 6dp on a
    // group edge.
    Column(
        modifier = Modifier.fillMaxWidth().bubbleRow(true)
            .padding(top = if (group.top) 1.dp else 6.dp, bottom = if (group.bottom) 1.dp else 6.dp)
            .keepsScrollOnSelection(),
        horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top,
    ) {
        // Any non-null delivery state hides the time, and a createdAt of 0 or less means there is
        // no time to show.
        val showStamp = user.state == null && user.createdAt > 0L
        // When this is false there is no bubble at all. Only the standalone quote, the reaction
        // strip and the separate time label can render.
        val hasText = user.text.isNotBlank() ||
            user.forward != null || attachments.isNotEmpty()
        // Цитата ответа без содержимого — отдельным коротким облачком.
        if (!hasText) user.replyTo?.let { preview -> ReplyQuote(
            preview,
            MaterialTheme.colorScheme.onSurface, MaterialTheme.colorScheme.primary,
            onOpenReply?.let { open -> { open(preview) } },
            Modifier.bubbleBody(true).padding(bottom = 4.dp)
                .widthIn(max = MessageWidths.standaloneQuote),
        ) }
        // Пункты меню — только при наличии колбэка.
        val copyText = resolvedCopyText ?: (user.forward?.items.orEmpty().map { it.text } + user.text)
            .filter { it.isNotBlank() }.joinToString("\n\n")
        // Menu order is reply, forward, select, the two copy items, edit, resend, fork, rollback,
        // and then whatever deleteActions returns.
        val userActions = buildList {
            if (onReply != null) add(MessageAction("Ответить", Icons.AutoMirrored.Outlined.Reply, onReply))
            if (onForward != null) add(MessageAction("Переслать", Icons.AutoMirrored.Outlined.Forward, onForward))
            if (onSelect != null) add(MessageAction("Выбрать", Icons.Outlined.CheckCircle, onSelect))
            // copyText prefers resolvedCopyText. Otherwise it takes each forwarded item's text
            // followed by the own text, drops blanks and joins them with a blank line. Forwarded
            // "a" and "" with own text "b" gives "a\n\nb". If the result is blank, both copy items
            // are omitted.
            if (copyText.isNotBlank()) {
                // The plain copy goes through BubbleText.clip and the rich copier, while the
                // Markdown copy writes copyText unchanged as a plain AnnotatedString.
                add(MessageAction("Копировать", Icons.Outlined.ContentCopy) { copyRich(BubbleText.clip(copyText)) })
                add(MessageAction("Копировать как Markdown", Icons.Outlined.Code) {
                    clipboard.setText(AnnotatedString(copyText))
                })
            }
            if (onEditAgain != null) add(MessageAction("Изменить и отправить", Icons.Outlined.Edit, onEditAgain))
            if (onResend != null) add(MessageAction("Отправить ещё раз", Icons.Outlined.Replay, onResend))
            if (onForkHere != null) add(MessageAction("Продолжить с этого сообщения", Icons.Outlined.CallSplit, onForkHere))
            if (onRollbackHere != null) add(MessageAction("Откатить разговор до сюда", Icons.Outlined.Undo, onRollbackHere))
            // Delete entries are always last, and there may be none if both delete callbacks are
            // null.
            addAll(deleteActions(onDelete, onDeleteAfter))
        }
        if (hasText) {
            // display is only the own text after forDisplay. It drives touch handling and bubble
            // sizing, while bodyText is what is actually drawn.
            val display = MarkdownInput.forDisplay(user.text)
            // With resolvedCopyText, the copy text already includes forwarded parts, so it is
            // passed through forDisplay as a whole. Otherwise the forwarded texts are joined raw
            // ahead of the processed own text.
            val bodyText = if (resolvedCopyText != null) MarkdownInput.forDisplay(copyText)
                else (user.forward?.items.orEmpty().map { it.text } + display)
                    .filter { it.isNotBlank() }.joinToString("\n\n")
            val body = MessageBody(bodyText, onAsk = onAsk)
            // The theme's user bubble text color wins unless it is Unspecified, in which case
            // onPrimary is used. This color only tints the footer meta.
            val fg = extra.userBubbleText.takeIf { it != Color.Unspecified }
                ?: MaterialTheme.colorScheme.onPrimary
            // meta draws nothing when time is null, which is the case whenever a delivery state is
            // set.
            val time = if (showStamp) bubbleClock(user.createdAt) else null
            val meta: @Composable (Color) -> Unit = { color ->
                if (time != null) Row(verticalAlignment = Alignment.CenterVertically) {
                    // Scheduled messages get the scheduled mark just before the time.
                    if (user.scheduled) ScheduledMark(color)
                    BubbleMeta(time, null, color)
                }
            }
            val footer: @Composable () -> Unit = { meta(fg) }
            // compact means a bare text bubble. It is passed both to bubbleTouches and as
            // emojiAllowed.
            val compact = user.replyTo == null && user.forward == null && !user.scheduled &&
                attachments.isEmpty()
            // Хвостик облачка: не у середины группы и не у медиа без подписи.
            val tail = !group.bottom && (attachments.isEmpty() || attachments.any { !it.overText } ||
                user.text.isNotBlank() || user.replyTo != null || user.forward != null)
            // Example for tail: in a group-bottom-free bubble whose only content is attachments,
            // all with overText and no text, reply or forward, tail is false. Adding any caption
            // makes it true.
            MessageMenuArea(
                userActions, Modifier.bubbleTouches(true, group, display, compact, tail), true,
                reactions?.pick, onAsk, body,
            ) {
                // The bubble and its body (text or media, the quote, the forward card), its time inside.
                MessageBubble(true, group, display, time, reactions = reactions, emojiAllowed = compact, tailed = tail) { ink ->
                    val quote = user.replyTo?.let { r -> @Composable { m: Modifier -> ReplyQuote(r, ink, ink, onOpenReply?.let { open -> { open(r) } }, m) } }
                    // BoxWithConstraints lets the media width be capped at the smaller of the
                    // available width and MessageWidths.outgoing.
                    if (attachments.isNotEmpty()) BoxWithConstraints {
                        // The media path receives meta as timeMeta, while the text path below
                        // receives footer, which is meta already bound to fg.
                        MediaMessageContent(true, minOf(maxWidth, MessageWidths.outgoing), bodyText, time, null, ink, MaterialTheme.typography.bodyLarge,
                            quote, attachments, reactions = reactions, timeMeta = meta)
                    } else MessageContent(
                        bodyText, BubbleText.isPlain(bodyText), ink, ink, true, time, reactions, MessageWidths.outgoing, withQuoteForWidth(bodyText, user.replyTo),
                        footer, reply = quote?.let { q -> { q(Modifier.padding(bottom = 6.dp)) } },
                    ) { ChatMarkdown(bodyText, chatMarkdownColors(true), chatMarkdownTypography(extra.userBubbleText)) }
                }
            }
        } else reactions?.let { r -> ReactionStrip(
            r.list, true, r.agentName, r.pick?.pick, r.fresh,
            Modifier.bubbleBody(true), r.who,
        ) }
        // This repeats the showStamp condition for the no-bubble case, so the time appears under
        // the standalone quote or reactions instead of inside a bubble.
        if (!hasText && user.state == null && user.createdAt > 0L)
            MessageTimeLabel(user.createdAt, Modifier.bubbleBody(true).padding(top = 3.dp, end = 4.dp),
                user.scheduled)
        // A null state, or any string other than the five listed, draws no status row.
        when (user.state) {
            "failed" -> Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.ErrorOutline, null, Modifier.size(16.dp), MaterialTheme.colorScheme.error)
                Spacer(Modifier.width(4.dp))
                // The error text is appended after a colon when present. weight with fill = false
                // lets the label shrink so the buttons keep their room.
                AppText(
                    user.error?.let { "Не отправлено: $it" } ?: "Не отправлено",
                    Modifier.weight(1f, fill = false),
                    MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium,
                )
                if (onRetry != null) TextButton(onClick = onRetry) { Text("Повторить") }
                if (onEdit != null) TextButton(onClick = onEdit) { Text("Изменить") }
            }
            "paused" -> Row(verticalAlignment = Alignment.CenterVertically) {
                // Paused shows the same retry and edit buttons as failed, but with a
                // progress-style status line instead of an error icon.
                StatusLine("На паузе — отправка продолжится с того же места", false)
                if (onRetry != null) TextButton(onClick = onRetry) { Text("Повторить") }
                if (onEdit != null) TextButton(onClick = onEdit) { Text("Изменить") }
            }
            "waiting" -> Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Schedule, null, Modifier.size(16.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(4.dp))
                // Example: with error "timeout" the label reads "Ожидает связи — отправится
                // автоматически · timeout". Without an error, only the first part is shown.
                AppText(
                    listOfNotNull("Ожидает связи — отправится автоматически", user.error)
                        .joinToString(" · "),
                    Modifier.weight(1f, fill = false),
                    MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium,
                )
                if (onRetry != null) TextButton(onClick = onRetry) { Text("Повторить") }
                if (onEdit != null) TextButton(onClick = onEdit) { Text("Изменить") }
            }
            "uploading" -> Row(verticalAlignment = Alignment.CenterVertically) {
                // During upload, the error text, if set, replaces the default progress label. The
                // onPause callback is shown under the label "Отмена".
                StatusLine(user.error ?: "Загрузка вложений…", true)
                if (onPause != null) TextButton(onClick = onPause) { Text("Отмена") }
            }
            "sending" -> StatusLine("Отправка…", true)
        }
    }
}
