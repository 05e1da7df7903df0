package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Notice

/**
 * Cached composable lambdas without captures, shared by the chat "forget" screens.
 */
object ChatForgetSingletons {
    /**
     * The RowScope receiver means these lambdas fit only slots whose children are laid out in a
     * row.
     */
    internal val toTrashText: @Composable RowScope.() -> Unit = { AppText(text = "В корзину") }

    internal val nextText: @Composable RowScope.() -> Unit = { AppText(text = "Далее") }

    internal val forgetCancelText: @Composable RowScope.() -> Unit = { AppText(text = "Отмена") }

    internal val backText: @Composable RowScope.() -> Unit = { AppText(text = "Назад") }

    /**
     * Using bodySmall with onSurfaceVariant makes this note read as secondary to the list items
     * around it.
     */
    internal val leftoverRecordsNote: @Composable LazyItemScope.() -> Unit = {
        val bodySmall = MaterialTheme.typography.bodySmall
        AppText(text =
            "На компьютере ассистента могут остаться " +
                    "старые записи этого разговора, которые нейросеть сохранила у себя сама: " +
                    "ZenmeRex удаляет там только то, что точно относится к этому чату. Если он " +
                    "увидит, что что-то осталось, это будет в настройках ассистента: «Контекст» → " +
                    "«Журнал».",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = bodySmall)
    }

    internal val selectAllText: @Composable RowScope.() -> Unit = { AppText(text = "Выбрать все") }

    internal val clearAllText: @Composable RowScope.() -> Unit = { AppText(text = "Снять все") }

    internal val findInTrashText: @Composable () -> Unit = { AppText(text = "Найти в корзине") }

    /**
     * A null contentDescription means screen readers skip this icon, so any spoken label has to
     * come from text shown next to it.
     */
    internal val searchIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Search, contentDescription = null) }

    /**
     * fillMaxWidth makes the notice span the whole list item, whatever its text length.
     */
    internal val memoriesLostNotice: @Composable LazyItemScope.() -> Unit = {
        Notice(text = "Воспоминания этого удаления не сохранились: их стёрла прежняя версия " +
                    "программы на компьютере ассистента. Вернуть можно только сообщения.",
            modifier = Modifier.fillMaxWidth())
    }

    internal val restoreCheckedTitle: @Composable () -> Unit = { AppText(text = "Вернуть отмеченные?") }

    internal val restoreText: @Composable RowScope.() -> Unit = { AppText(text = "Вернуть") }

    internal val restoreCancelText: @Composable RowScope.() -> Unit = { AppText(text = "Отмена") }

    internal val purgeTitle: @Composable () -> Unit = { AppText(text = "Удалить навсегда?") }

    internal val purgeText: @Composable RowScope.() -> Unit = { AppText(text = "Удалить навсегда") }

    internal val purgeCancelText: @Composable RowScope.() -> Unit = { AppText(text = "Отмена") }

    internal val checkAgainText: @Composable RowScope.() -> Unit = { AppText(text = "Проверить снова") }

    /**
     * AutoMirrored makes the arrow flip in right-to-left layouts. The 18dp size and 6dp spacer
     * keep the icon small and set apart from the label in the row.
     */
    internal val trashBackLabel: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        AppText(text = "Корзина")
    }
}
