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
    val lambda1904543916: @Composable (Dp) -> Unit =
		{
			size: Dp ->
			SavedAvatar(size)
		}

    /**
     * Icon-only control, so it carries its own content description for screen readers.
     */
    val lambda485055793: @Composable () -> Unit =
		{
			androidx.compose.material3.Icon(Icons.Outlined.MoreVert, "Ещё")
		}

    /**
     * A null content description hides the icon from accessibility services, so the label must
     * come from adjacent text.
     */
    val lambda1034863832: @Composable () -> Unit =
		{
			androidx.compose.material3.Icon(Icons.Outlined.DeleteOutline, null)
		}

    val lambda468037013: @Composable () -> Unit =
		{
			AppText("Удалить чат")
		}

    val lambda130780080: @Composable () -> Unit =
		{
			AppText("Заблокировать", color = androidx.compose.material3.MaterialTheme.colorScheme.error)
		}

    /**
     * The error color is read from MaterialTheme at composition, so it follows the current theme.
     */
    val lambda968971469: @Composable () -> Unit =
		{
			androidx.compose.material3.Icon(Icons.Outlined.Block, null, tint = androidx.compose.material3.MaterialTheme.colorScheme.error)
		}

    val lambda1417292464: @Composable () -> Unit =
		{
			AppText("Этот бот сообщил, что он ваш ассистент. Подтвердите, если это так: в группах рядом с ним будет «ассистент» и ваше имя, а в группу от вашего имени он отправит что-то, только когда вы ответите ему «да».")
		}

    /**
     * The RowScope receiver lets this lambda fill Row-based content slots such as button content.
     */
    val lambda2015637049: @Composable RowScope.() -> Unit =
		{
			AppText("Удалить")
		}

    val lambda1730790025: @Composable RowScope.() -> Unit =
		{
			AppText("Отмена")
		}

    val lambda811026194: @Composable () -> Unit =
		{
			AppText("Удалить чат?")
		}

    val lambda463842758: @Composable RowScope.() -> Unit =
		{
			AppText("Заблокировать")
		}

    val lambda84697464: @Composable RowScope.() -> Unit =
		{
			AppText("Отмена")
		}

    val lambda753300146: @Composable () -> Unit =
		{
			AppText("Вы больше не друзья, чат уйдёт у вас со всех устройств, сообщения и заявки от этого человека не покажутся и не зазвучат. Он не узнает, что его заблокировали. Вернуть можно в «Люди» → ваш профиль → «Настройки» → «Заблокированные».")
		}

    val lambda200149560: @Composable RowScope.() -> Unit =
		{
			AppText("Да, это мой")
		}

    val lambda748689782: @Composable RowScope.() -> Unit =
		{
			AppText("Отмена")
		}

}
