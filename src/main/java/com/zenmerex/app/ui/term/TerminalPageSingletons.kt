/*
 * Fixed texts and icons for the terminal screen, each a parameterless composable with hard-coded
 * Russian strings, so callers place them without passing anything.
 */
package com.zenmerex.app.ui.term

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

@Composable
internal fun TerminalHintText() {
    AppText("Команда или код — Enter отправит")
}

@Composable
internal fun SendIcon() {
    // The auto-mirrored variant flips horizontally in right-to-left layouts.
    Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = "Отправить")
}

/**
 * The RowScope receiver means this can only be called inside a Row, though the body uses nothing
 * from the scope.
 */
@Composable
internal fun RowScope.OpenText() {
    AppText("Открыть")
}

@Composable
internal fun CopyLinkIcon() {
    // Only this icon sets a tint, using the theme's onSurfaceVariant, while the others keep the
    // default content color.
    Icon(
        Icons.Outlined.ContentCopy,
        contentDescription = "Скопировать ссылку",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
internal fun ArrowDownIcon() {
    Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = "Вниз")
}
