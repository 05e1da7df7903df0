package com.zenmerex.app.ui.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.theme.MonoStyle

/**
 * Each lambda is created once, when the object initializes, so callers pass the same instance on
 * every recomposition.
 */
object WorkspaceScreenSingletons {
    val navBack: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад") }
    val refresh: @Composable () -> Unit = { Icon(Icons.Outlined.Refresh, contentDescription = "Обновить") }
    /**
     * Same arrow icon as navBack; only the content description tells screen readers the two apart.
     */
    val upward: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Вверх") }
    val copy: @Composable () -> Unit = { Icon(Icons.Outlined.ContentCopy, contentDescription = "Копировать") }
    val mention: @Composable () -> Unit = { Icon(Icons.Outlined.AlternateEmail, contentDescription = "Упомянуть в сообщении") }
    val placeholder: @Composable () -> Unit = {
        AppText("git status, ls, npm test…", style = MonoStyle)
    }
}
