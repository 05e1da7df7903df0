package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

import com.zenmerex.app.ui.common.AppText

/** Composable lambdas shared by the people profile screen and its dialogs. */
internal object PeopleProfileSingletons {
    /**
     * The caller chooses the avatar size.
     */
    val savedAvatar: @Composable (Dp) -> Unit =
		{
			size: Dp ->
			SavedAvatar(size)
		}

    /**
     * Icon-only control, so it carries its own content description for screen readers.
     */
    val moreIcon: @Composable () -> Unit =
		{
			androidx.compose.material3.Icon(Icons.Outlined.MoreVert, "Ещё")
		}

    /**
     * A null content description hides the icon from accessibility services, so the label must
     * come from adjacent text.
     */
    val deleteChatIcon: @Composable () -> Unit =
		{
			androidx.compose.material3.Icon(Icons.Outlined.DeleteOutline, null)
		}

    val deleteChatText: @Composable () -> Unit =
		{
			AppText("Удалить чат")
		}

    val blockText: @Composable () -> Unit =
		{
			AppText("Заблокировать", color = androidx.compose.material3.MaterialTheme.colorScheme.error)
		}

    /**
     * The error color is read from MaterialTheme at composition, so it follows the current theme.
     */
    val blockIcon: @Composable () -> Unit =
		{
			androidx.compose.material3.Icon(Icons.Outlined.Block, null, tint = androidx.compose.material3.MaterialTheme.colorScheme.error)
		}

    val confirmAssistantBody: @Composable () -> Unit =
		{
			AppText("Этот бот сообщил, что он ваш ассистент. Подтвердите, если это так: в группах рядом с ним будет «ассистент» и ваше имя, а в группу от вашего имени он отправит что-то, только когда вы ответите ему «да».")
		}

    /**
     * The RowScope receiver lets this lambda fill Row-based content slots such as button content.
     */
    val deleteText: @Composable RowScope.() -> Unit =
		{
			AppText("Удалить")
		}

    val deleteCancelText: @Composable RowScope.() -> Unit =
		{
			AppText("Отмена")
		}

    val deleteChatTitle: @Composable () -> Unit =
		{
			AppText("Удалить чат?")
		}

    val blockButtonText: @Composable RowScope.() -> Unit =
		{
			AppText("Заблокировать")
		}

    val blockCancelText: @Composable RowScope.() -> Unit =
		{
			AppText("Отмена")
		}

    val blockBody: @Composable () -> Unit =
		{
			AppText("Вы больше не друзья, чат уйдёт у вас со всех устройств, сообщения и заявки от этого человека не покажутся и не зазвучат. Он не узнает, что его заблокировали. Вернуть можно в «Люди» → ваш профиль → «Настройки» → «Заблокированные».")
		}

    val yesMineText: @Composable RowScope.() -> Unit =
		{
			AppText("Да, это мой")
		}

    val assistantCancelText: @Composable RowScope.() -> Unit =
		{
			AppText("Отмена")
		}

}
