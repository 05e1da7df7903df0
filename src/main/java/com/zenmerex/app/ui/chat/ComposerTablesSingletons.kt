package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText

/**
 * Each value is built once when the object is initialized and captures no state, so every caller
 * shares one instance instead of creating a new lambda on each recomposition.
 */
internal object ComposerTablesSingletons {
    /**
     * The RowScope receiver places icon, spacer and label side by side. The icon has no
     * description because the label next to it already names the action for screen readers.
     */
    internal val addRowLabel: @Composable() (RowScope.() -> Unit) = @Composable {
            androidx.compose.material3.Icon(
                Icons.Outlined.Add,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            androidx.compose.foundation.layout.Spacer(Modifier.width(4.dp))
            AppText("Строка")
        }

    internal val addColumnLabel: @Composable() (RowScope.() -> Unit) = @Composable {
            androidx.compose.material3.Icon(
                Icons.Outlined.Add,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            androidx.compose.foundation.layout.Spacer(Modifier.width(4.dp))
            AppText("Столбец")
        }

    /**
     * Nothing else labels this icon, so it carries its own description.
     */
    internal val selectedIcon: @Composable() (() -> Unit) = @Composable {
            androidx.compose.material3.Icon(
                Icons.Outlined.Check,
                contentDescription = "выбрано",
                modifier = Modifier.size(18.dp)
            )
        }

    internal val forwardIcon: @Composable() (() -> Unit) = @Composable {
            androidx.compose.material3.Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null
            )
        }

    internal val backIcon: @Composable() (() -> Unit) = @Composable {
            androidx.compose.material3.Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
                contentDescription = "Назад"
            )
        }

    internal val tableActionsIcon: @Composable() (() -> Unit) = @Composable {
            androidx.compose.material3.Icon(
                Icons.Outlined.MoreVert,
                contentDescription = "Действия с таблицей"
            )
        }

    /**
     * The error color is read from MaterialTheme during composition, so it follows the current
     * theme and marks this entry as destructive.
     */
    internal val deleteTableText: @Composable() (() -> Unit) = @Composable {
            AppText(
                "Удалить таблицу",
                color = androidx.compose.material3.MaterialTheme.colorScheme.error
            )
        }

    internal val deleteColumnText: @Composable() (() -> Unit) = @Composable {
            AppText(
                "Удалить столбец",
                color = androidx.compose.material3.MaterialTheme.colorScheme.error
            )
        }

    internal val deleteRowText: @Composable() (() -> Unit) = @Composable {
            AppText(
                "Удалить строку",
                color = androidx.compose.material3.MaterialTheme.colorScheme.error
            )
        }
}
