package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText

// Capture-free composable lambdas shared by the changelog page.
internal object ChangelogPageSingletons {

    // Label of the history search field
    internal val searchHistoryLabel: @Composable () -> Unit = {
        AppText("Поиск по истории")
    }

    // Leading icon of the history search field
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = null)
    }

    // Badge marking the installed version
    internal val yourVersionBadge: @Composable () -> Unit = {
        AppText(
            "У вас эта версия",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.labelMedium
        )
    }

    // Content of the update button
    internal val updateText: @Composable RowScope.() -> Unit = {
        AppText("Обновить")
    }
}
