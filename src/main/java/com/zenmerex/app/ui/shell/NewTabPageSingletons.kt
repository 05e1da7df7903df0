/*
 * Top-level composable lambdas, created once and reused on every call, each draw a fixed piece of
 * text or an icon for the new tab page. Those with a LazyItemScope receiver fit the content
 * parameter of a lazy list item call, while the receiverless ones fit plain () -> Unit slots such
 * as an icon or placeholder.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.GroupTitle

// Static content slots used by the new tab page.

internal val writeToHeadline: @Composable LazyItemScope.() -> Unit = {
    AppText("Кому написать", Modifier.padding(bottom = 8.dp), style = MaterialTheme.typography.headlineSmall)
}

/**
 * Passing null as the content description leaves this icon without a label for accessibility
 * services.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Search, null)
}

internal val searchPlaceholder: @Composable () -> Unit = {
    AppText("Поиск по чатам и людям")
}

/**
 * GroupTitle draws one fixed heading, like the other title lambdas.
 */
internal val openAssistantTitle: @Composable LazyItemScope.() -> Unit = {
    GroupTitle("Открыть ассистента")
}

internal val peopleGroupsTitle: @Composable LazyItemScope.() -> Unit = {
    GroupTitle("Люди и группы")
}

internal val newChatInFolderTitle: @Composable LazyItemScope.() -> Unit = {
    GroupTitle("Новый чат в папке")
}

/**
 * Message with 16 dp padding on all sides, in bodyMedium and onSurfaceVariant, so it reads as
 * secondary text.
 */
internal val emptyFolderText: @Composable LazyItemScope.() -> Unit = {
    AppText(
        "Папок пока нет — они появятся после первых чатов.",
        Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

internal val chooseChatTitle: @Composable LazyItemScope.() -> Unit = {
    GroupTitle("Выбрать чат")
}

/**
 * Unlike searchIcon, this sets an onSurfaceVariant tint, and it also has a null content
 * description.
 */
internal val chatBubbleIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.ChatBubbleOutline, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
}
