package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.common.AppText

/**
 * Each val holds one lambda instance, so every caller passing it gets the same object rather than
 * a new lambda on each use.
 */
object GameSettingsPageSingletons {

    internal val findAssistantLabel: @Composable () -> Unit = {
        AppText(
            text = "Найти ассистента",
        )
    }

    /**
     * A null content description keeps this search icon out of accessibility announcements.
     */
    internal val searchIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.Outlined.Search,
            null,
        )
    }

    internal val lightModelTitle: @Composable () -> Unit = {
        AppText(
            text = "Всем — лёгкая модель?",
        )
    }

    internal val lightModelBody: @Composable () -> Unit = {
        AppText(
            text = "Каждый ассистент будет играть лёгкой моделью своего чата " +
                "— так партии не тратят лимиты основной подписки. " +
                "Свою модель потом можно дать любому.",
        )
    }

    /**
     * The RowScope receiver lets this text be passed straight into a row-scoped content slot.
     */
    internal val lightForAllText: @Composable RowScope.() -> Unit = {
        AppText(
            text = "Всем лёгкую",
        )
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        AppText(
            text = "Отмена",
        )
    }
}
