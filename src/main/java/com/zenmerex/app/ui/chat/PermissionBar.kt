/*
 * Holds shared composable content for the chat's request bar: arrow icons for moving between
 * requests, plus Russian labels for the allow, go-to-chat, reject, cancel and do-otherwise
 * actions. Each piece is a top-level val, so its lambda is created once and the same instance is
 * reused.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

/**
 * The content description is the only label screen readers get for these text-free arrow icons.
 */
internal val prevRequestIconLambda: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
        contentDescription = "Предыдущий запрос"
    )
}
internal val nextRequestIconLambda: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Outlined.KeyboardArrowRight,
        contentDescription = "Следующий запрос"
    )
}
/**
 * The single-line limit stops the label from wrapping in a narrow row. allowTextButtonLambda has
 * the same text without this limit.
 */
internal val allowButtonTextLambda: @Composable RowScope.() -> Unit = {
    AppText("Разрешить", maxLines = 1)
}

internal val inChatButtonTextLambda: @Composable RowScope.() -> Unit = {
    AppText("В чат", maxLines = 1)
}

/**
 * The error color marks rejection as the destructive choice.
 */
internal val rejectButtonTextLambda: @Composable RowScope.() -> Unit = {
    AppText("Отклонить", color = MaterialTheme.colorScheme.error, maxLines = 1)
}

internal val allowTextButtonLambda: @Composable RowScope.() -> Unit = {
    AppText("Разрешить")
}

internal val inChatTextButtonLambda: @Composable RowScope.() -> Unit = {
    AppText("В чат")
}

/**
 * This has no RowScope receiver, so it fits slots that take a plain composable.
 */
internal val otherwiseTextLambda: @Composable () -> Unit = {
    AppText("Что сделать иначе…")
}

internal val rejectAndExplainButtonLambda: @Composable RowScope.() -> Unit = {
    AppText("Отклонить и объяснить", color = MaterialTheme.colorScheme.error)
}

internal val cancelButtonLambda: @Composable RowScope.() -> Unit = {
    AppText("Отмена")
}

internal val rejectSecondButtonLambda: @Composable RowScope.() -> Unit = {
    AppText("Отклонить", color = MaterialTheme.colorScheme.error)
}

internal val noOtherwiseButtonLambda: @Composable RowScope.() -> Unit = {
    AppText("Нет, сделать иначе…")
}
