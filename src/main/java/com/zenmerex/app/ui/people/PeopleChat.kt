/*
 * Top-level composable lambdas hold the chat screen's fixed text labels and icons: message-failure
 * actions, the delete-chat, block and delete-message dialogs, overflow menu items and a list
 * loading row. Each lambda is created once and reused as the same instance wherever it is passed.
 * Receiver types match the slots that take them: RowScope for button content, BoxScope for box
 * content and LazyItemScope for lazy-list items. Plain lambdas suit receiver-free slots such as
 * titles and icons.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.chat.ChatBackdrop
import com.zenmerex.app.ui.common.AppText

/**
 * Status text for a message that failed to send. It has no receiver, so it can fill any plain
 * composable slot.
 */
private val NotDelivered: @Composable () -> Unit = { AppText("Сообщение не ушло") }

/**
 * Uses a RowScope receiver so it can serve as button content. It pairs with RetryLabel as the two
 * actions offered for an undelivered message.
 */
private val DeleteLabel: @Composable RowScope.() -> Unit = { AppText("Удалить") }

private val RetryLabel: @Composable RowScope.() -> Unit = { AppText("Повторить") }

/**
 * Title of the delete-chat dialog. Its buttons are DeleteDialogLabel and CancelDialogLabel.
 */
private val DeleteChatQuestion: @Composable () -> Unit = { AppText("Удалить чат?") }

/** "Удалить" confirm-button label of the delete-chat dialog. */
private val DeleteDialogLabel: @Composable RowScope.() -> Unit = { AppText("Удалить") }

/** "Отмена" dismiss-button label of the delete-chat dialog. */
private val CancelDialogLabel: @Composable RowScope.() -> Unit = { AppText("Отмена") }

/**
 * The three literals join into one string at compile time. The trailing spaces in the first two
 * pieces stop words from running together at the joins.
 */
private val LeaveChatText: @Composable () -> Unit = {
    AppText(
        "Вы больше не друзья, чат уйдёт у вас со всех устройств, " +
            "сообщения и заявки от этого человека не покажутся и не " +
            "зазвучат. Он не узнает, что его заблокировали.",
    )
}

/** "Заблокировать" confirm-button label of the block-chat dialog. */
private val BlockLabel: @Composable RowScope.() -> Unit = { AppText("Заблокировать") }

/** "Отмена" dismiss-button label of the block-chat dialog. */
private val CancelBlockLabel: @Composable RowScope.() -> Unit = { AppText("Отмена") }

/** Фон области клавиатуры чата. */
private val KeyboardAreaBackdrop: @Composable BoxScope.() -> Unit = { ChatBackdrop() }

// Спиннер загрузки отдельным элементом списка.
private val GroupChatLoadingPlaceholder: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp) }
}

/**
 * Icon-only button content gets a content description so screen readers announce it. Icons that
 * sit beside a text label use null instead.
 */
private val MoreIcon: @Composable () -> Unit = { Icon(Icons.Outlined.MoreVert, "Действия") }

/** Пункт «Информация о группе». */
private val GroupInfoText: @Composable () -> Unit = { AppText("Информация о группе") }

/** Иконка «Информация о группе». */
private val InfoIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Info, null) }

/** Пункт «Поиск». */
private val SearchText: @Composable () -> Unit = { AppText("Поиск") }

/** Иконка «Поиск». */
private val SearchIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Search, null) }

/** Пункт «Удалить чат». */
private val DeleteChatText: @Composable () -> Unit = { AppText("Удалить чат") }

/** Иконка «Удалить чат». */
private val DeleteIcon: @Composable () -> Unit = { Icon(Icons.Outlined.DeleteOutline, null) }

/**
 * The description is required here because the game button shows only this icon.
 */
private val GameIcon: @Composable () -> Unit = { Icon(Icons.Outlined.SportsEsports, "Сыграть") }

private val MoreActionsIcon: @Composable () -> Unit = { Icon(Icons.Outlined.MoreVert, "Действия") }

/**
 * Text of the profile menu item, shown next to PersonIcon.
 */
private val ProfileText: @Composable () -> Unit = { AppText("Профиль") }

private val PersonIcon: @Composable () -> Unit = { Icon(Icons.Outlined.PersonOutline, null) }

/**
 * Text and icon of a search menu item, used together with SearchIconButton.
 */
private val SearchLabel: @Composable () -> Unit = { AppText("Поиск") }

private val SearchIconButton: @Composable () -> Unit = { Icon(Icons.Outlined.Search, null) }

/**
 * Delete-chat menu item text, shown next to DeleteIconAlt.
 */
private val DeleteChatLabel: @Composable () -> Unit = { AppText("Удалить чат") }

private val DeleteIconAlt: @Composable () -> Unit = { Icon(Icons.Outlined.DeleteOutline, null) }

/**
 * The error color is read from MaterialTheme when the lambda runs, so it follows whatever theme
 * surrounds the call site.
 */
private val BlockedLabel: @Composable () -> Unit = {
    AppText("Заблокировать", color = MaterialTheme.colorScheme.error)
}

/**
 * Uses the same theme-derived error tint as BlockedLabel, so the block item's icon and text match.
 */
private val BlockIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Block, null, tint = MaterialTheme.colorScheme.error)
}

private val DeleteButtonLabel: @Composable RowScope.() -> Unit = { AppText("Удалить") }

private val CancelButtonLabel: @Composable RowScope.() -> Unit = { AppText("Отмена") }

/**
 * Title of the delete-message dialog, whose buttons are DeleteButtonLabel and CancelButtonLabel.
 */
private val DeleteMessageQuestion: @Composable () -> Unit = { AppText("Удалить сообщение?") }

/**
 * Sized to 18 dp, below the 24 dp Icon default. It carries a description because it is a
 * standalone action that cancels editing.
 */
private val CloseIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, "Отменить редактирование", Modifier.size(18.dp))
}

private val OpenInWindowText: @Composable () -> Unit = { AppText("Открыть в отдельном окне") }

/**
 * The AutoMirrored variant flips horizontally in right-to-left layouts.
 */
private val OpenInNewIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Outlined.OpenInNew, null) }
