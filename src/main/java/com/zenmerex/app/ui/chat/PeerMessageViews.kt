package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.text.RichCopy
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.keepsScrollOnSelection
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.rememberContentMedia
import com.zenmerex.app.ui.files.rememberMessagePictures
import com.zenmerex.app.ui.files.rememberRefMedia
import com.zenmerex.app.ui.movies.rememberFilmCards
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.LocalExtraColors

@Composable
internal fun PeerLabel(
    name: String,
    onOpen: (() -> Unit)?,
    modifier: Modifier = Modifier,
    to: Boolean = false,
    face: (@Composable () -> Unit)? = null,
) {
    // The name opens the sender's chat when `onOpen` is set; without it the
    // label stays inert and shows neither a chevron nor a button role.
    val color = MaterialTheme.colorScheme.primary
    // Clip comes before clickable so the press ripple keeps the rounded shape. Padding comes after
    // it, so the padded area is part of the touch target too.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .then(
                if (onOpen != null) Modifier.clickable(onClickLabel = "Открыть чат", role = Role.Button, onClick = onOpen)
                else Modifier
            )
            // At least 32dp tall so the label is easy to tap.
            .heightIn(min = 32.dp)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(if (to) 4.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar or icon, when given, sits before the name. The name takes the remaining width
        // and ellipsizes, so a long name never pushes the chevron off the row.
        face?.invoke()
        // A recipient label is prefixed with an arrow ("→ …").
        AppText(
            if (to) "→ $name" else name,
            modifier = Modifier.weight(1f, fill = false),
            color = color,
            fontWeight = FontWeight.SemiBold,
            style = if (to) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A chevron only where the name actually opens a chat.
        if (onOpen != null) Icon(Icons.Outlined.ChevronRight, null, Modifier.size(if (to) 14.dp else 16.dp), color)
    }
}

// A message from another participant: an incoming bubble with the sender's
// label, a long-press menu, and its media or markdown text.
@Composable
internal fun PeerBubble(
    item: ChatItem.User,
    label: String,
    avatarPack: String?,
    onOpenSender: (() -> Unit)?,
    onReply: (() -> Unit)? = null,
    onAsk: ((String) -> Unit)? = null,
    reactions: MessageReactions? = null,
    onForward: (() -> Unit)? = null,
    onSelect: (() -> Unit)? = null,
    // Position in a run of bubbles: a row continuing a run drops the sender
    // label and tightens its spacing (see [BubbleGroup]).
    group: BubbleGroup = BubbleGroup(),
    content: MessageContent? = null,
    attachmentTarget: (AttachmentHandle) -> FileTarget? = { null },
    // The text the copy actions put on the clipboard; defaults to
    // [ChatItem.User.text].
    resolvedCopyText: String? = null,
    onDelete: (() -> Unit)? = null,
    onDeleteAfter: (() -> Unit)? = null,
) {
    // With explicit content, its text replaces the item's text for display, copying and media
    // lookup. The other fields come from the item.
    val msg = if (content != null) item.copy(text = content.text) else item
    // A message with no sender draws nothing at all, not even an empty row.
    val from = msg.from ?: return
    val clipboard = LocalClipboardManager.current
    val richCopy = rememberRichCopy()
    // The copy fallback is the displayed text, so it already reflects the content override above.
    val copyText = resolvedCopyText ?: msg.text
    val tokens = LocalAppTokens.current
    // Theme tokens may be absent. The bubble and text colors then fall back to the Material
    // surface pair.
    val bubbleColor = tokens?.agentBubble ?: MaterialTheme.colorScheme.surfaceContainer
    val textColor = tokens?.agentBubbleText ?: MaterialTheme.colorScheme.onSurface
    // The menu order is fixed: reply, forward and select when their callbacks are set, then the
    // copy pair, then the delete actions last.
    val menuActions = buildList {
        if (onReply != null) add(MessageAction("Ответить", Icons.AutoMirrored.Outlined.Reply, onReply))
        if (onForward != null) add(MessageAction("Переслать", Icons.AutoMirrored.Outlined.Forward, onForward))
        if (onSelect != null) add(MessageAction("Выбрать", Icons.Outlined.CheckCircle, onSelect))
        // Two copy actions: rich text and raw markdown.
        if (copyText.isNotBlank()) {
            // The rich copy goes through RichCopy. The markdown copy below puts the untouched
            // source text on the clipboard.
            add(MessageAction("Копировать", Icons.Outlined.ContentCopy) { richCopy(RichCopy.of(copyText)) })
            add(MessageAction("Копировать как Markdown", Icons.Outlined.Code) {
                clipboard.setText(AnnotatedString(copyText))
            })
        }
        // Deletion is decided by the two callbacks. With both null, deleteActions contributes
        // whatever it returns for that case.
        addAll(deleteActions(onDelete, onDeleteAfter))
    }
    // Edges shared with a neighbour in the run get 1dp of padding, and open edges get 6dp. A
    // middle bubble therefore sits 2dp from each neighbour.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .bubbleRow(false)
            .padding(
                top = if (group.top) 1.dp else 6.dp,
                bottom = if (group.bottom) 1.dp else 6.dp,
            )
            .keepsScrollOnSelection(),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the first bubble of a run shows the sender label.
        if (!group.top) PeerLabel(
            label,
            onOpenSender,
            modifier = Modifier.bubbleBody(false),
            face = {
                // A non-assistant sender without an avatar pack gets a
                // terminal icon; everyone else gets the assistant avatar.
                if (!from.assistant && avatarPack == null) {
                    Icon(
                        Icons.Outlined.Terminal,
                        null,
                        Modifier.size(18.dp),
                        MaterialTheme.colorScheme.primary,
                    )
                } else AssistantAvatar(label, avatarPack, 22.dp)
            },
        )
        // Pictures referenced in the text, plus attached media and film cards.
        val pictures = rememberMessagePictures(msg.text, content, attachmentTarget)
        // Content-backed messages take media from the content; others use the item's attachments.
        // Film cards found in the text are appended in both cases.
        val media = (
            if (content != null) rememberContentMedia(content, attachmentTarget, pictures.inText)
            else rememberRefMedia(msg.attachments)
            ) + rememberFilmCards(msg.text)
        // A createdAt of zero or below counts as unknown, and the bubble shows no time.
        val time = msg.createdAt.takeIf { it > 0 }?.let(::bubbleClock)
        // False when the bubble continues below; otherwise true unless every
        // media item lies over the text and there is no text.
        val timeIsAttached = when {
            group.bottom -> false
            media.isEmpty() -> true
            // For example, one photo marked overText with blank text gives false; add a caption
            // and it becomes true.
            media.any { !it.overText } -> true
            else -> msg.text.isNotBlank()
        }
        // The same media and time flags feed both the touch modifier and the bubble below, so they
        // always agree.
        val bubbleMod = Modifier.bubbleTouches(false, group, msg.text, media.isEmpty(), timeIsAttached)
        // The long-press menu receives the reaction picker only when reactions are supplied.
        MessageMenuArea(menuActions, bubbleMod, true, reactions?.pick, onAsk, MessageBody(msg.text, onAsk = onAsk)) {
            MessageBubble(
                mine = false,
                group,
                msg.text,
                time,
                reactions = reactions,
                emojiAllowed = media.isEmpty(),
                tailed = timeIsAttached,
                incomingFill = bubbleColor,
            ) { _ ->
                CompositionLocalProvider(LocalInlineImages provides pictures.images) {
                    if (media.isNotEmpty()) {
                        // Media width is capped at the incoming bubble width.
                        BoxWithConstraints {
                            MediaMessageContent(
                                false,
                                minOf(maxWidth, MessageWidths.incoming),
                                msg.text,
                                time,
                                null,
                                textColor,
                                MaterialTheme.typography.bodyLarge,
                                null,
                                media,
                                reactions = reactions,
                            )
                        }
                    } else {
                        // Without media, the text is laid out with no caps beyond the fixed
                        // incoming width. The time trails the text inside it.
                        MessageContent(
                            text = msg.text,
                            plain = BubbleText.isPlain(msg.text),
                            ink = textColor,
                            link = LocalExtraColors.current.link.takeOrElse { MaterialTheme.colorScheme.primary },
                            mine = false,
                            time = time,
                            reactions = reactions,
                            most = MessageWidths.incoming,
                            widthOf = msg.text,
                            meta = {
                                // The time label trailing the text, when there is one.
                                time?.let { BubbleMeta(it, null, textColor) }
                            },
                        ) {
                            ChatMarkdown(
                                msg.text,
                                chatMarkdownColors(text = textColor),
                                chatMarkdownTypography(),
                            )
                        }
                    }
                }
            }
        }
    }
}
