/*
 * Holds fixed Russian-language composable lambdas for button labels, a confirmation prompt and
 * icons. Because they are top-level vals, each lambda is one shared instance, and the RowScope
 * ones fit row-shaped slots such as button content.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText

private val deleteLabel: @Composable RowScope.() -> Unit = { AppText("Удалить") }
private val cancelLabel: @Composable RowScope.() -> Unit = { AppText("Отмена") }
private val deleteRecordPrompt: @Composable () -> Unit = { AppText("Удалить запись?") }

/**
 * The icon gets a null content description because the text beside it already names the action;
 * 16dp icon plus 4dp gap lead the label.
 */
private val retryWithIcon: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Refresh, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    AppText("Повторить")
}

private val skipLabel: @Composable RowScope.() -> Unit = { AppText("Пропустить") }

/**
 * Icon-only content, so the description is the only accessible name it has.
 */
private val closeErrorIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, "Закрыть ошибку")
}

private val retryLabel: @Composable RowScope.() -> Unit = { AppText("Повторить") }

/**
 * Same Close icon as the error one, so only the description tells the two apart.
 */
private val deleteRecordIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, "Удалить запись")
}

private val shareWithIcon: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Share, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    AppText("Поделиться")
}
