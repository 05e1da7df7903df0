package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.ui.theme.ExtraColors

// Moved out of ChatMarkdownStyle.kt: the user's bubble of another design (MessageBubble with label, showBubble, showBody).
@Composable
private fun userBubbleMessage(
    group: BubbleGroup,
    text: String,
    label: String?,
    messageReactions: MessageReactions,
    item: ChatItem.User,
    showBubble: Boolean,
    showBody: Boolean,
    atts: List<Attachment>,
    tint: Color,
    footer: @Composable () -> Unit,
    menu: @Composable (Color) -> Unit,
    onStopT2Edit: (MutableState<Boolean>) -> Unit,
    content: MessageContent,
    onQueue: (ChatItem.User) -> Unit,
    colors: ExtraColors,
) = MessageBubble(
    mine = true,
    group = group,
    text = text,
    label = label,
    reactions = messageReactions,
    // неотправленное сообщение приглушено
    modifier = Modifier.alpha(if (item.state == null) 1f else 0.72f),
    showBubble = showBubble,
    showBody = showBody,
) {
    // The bubble content is drawn inside MessageBubble, so it inherits the alpha from the modifier
    // above.
    userBubbleContent(atts, item, text, tint, label, messageReactions,
        footer, menu, onStopT2Edit, content, onQueue, colors)
}
