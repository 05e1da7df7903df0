package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.CallMerge
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.common.AppText

/**
 * Stateless composable lambdas shared by the engram sheet: button labels, icons and menu items.
 */
internal object EngramSheetSingletons {

    /**
     * The RowScope receiver lets this lambda be passed as Button-style content, which lays its
     * children out in a row.
     */
    internal val closeText: @Composable RowScope.() -> Unit = @Composable {
        AppText(
            text = "\u0417\u0430\u043a\u0440\u044b\u0442\u044c",
        )
    }

    internal val backText: @Composable RowScope.() -> Unit = @Composable {
        AppText(
            text = "\u041d\u0430\u0437\u0430\u0434",
        )
    }

    /**
     * Auto-mirrored icons flip in right-to-left layouts, so the arrow keeps pointing toward the
     * leading edge.
     */
    internal val backIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "\u041d\u0430\u0437\u0430\u0434",
        )
    }

    internal val closeIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "\u0417\u0430\u043a\u0440\u044b\u0442\u044c",
        )
    }

    internal val closeCardIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u043a\u0430\u0440\u0442\u043e\u0447\u043a\u0443",
        )
    }

    internal val findText: @Composable () -> Unit = @Composable {
        AppText(
            text = "\u041d\u0430\u0439\u0442\u0438",
        )
    }

    internal val moreRecordsText: @Composable RowScope.() -> Unit = @Composable {
        AppText(
            text = "\u0415\u0449\u0451 \u0437\u0430\u043f\u0438\u0441\u0438",
        )
    }

    internal val retryText: @Composable RowScope.() -> Unit = @Composable {
        AppText(
            text = "\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c",
        )
    }

    internal val backIconCopy: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "\u041d\u0430\u0437\u0430\u0434",
        )
    }

    internal val retryTextCopy: @Composable RowScope.() -> Unit = @Composable {
        AppText(
            text = "\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c",
        )
    }

    /**
     * This icon has a description, unlike the menu-item icons below, so screen readers announce
     * it.
     */
    internal val editMenuIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.MoreVert,
            contentDescription = "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c",
        )
    }

    internal val renameText: @Composable () -> Unit = @Composable {
        AppText(
            text = "\u041f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u0442\u044c",
        )
    }

    /**
     * A null contentDescription marks this icon as decorative, so accessibility services skip it.
     * That only works when the item's text label carries the meaning.
     */
    internal val renameIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.Edit,
            contentDescription = null,
        )
    }

    internal val mergeIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.CallMerge,
            contentDescription = null,
        )
    }

    internal val mergeWithText: @Composable () -> Unit = @Composable {
        AppText(
            text = "\u0421\u043a\u043b\u0435\u0438\u0442\u044c \u0441\u2026",
        )
    }

    internal val shareText: @Composable () -> Unit = @Composable {
        AppText(
            text = "\u0412 \u043e\u0431\u0449\u0443\u044e \u043f\u0430\u043c\u044f\u0442\u044c",
        )
    }

    internal val shareIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.Public,
            contentDescription = null,
        )
    }

    internal val makeTopicText: @Composable () -> Unit = @Composable {
        AppText(
            text = "\u0421\u0434\u0435\u043b\u0430\u0442\u044c \u0442\u0435\u043c\u043e\u0439",
        )
    }

    internal val makeTopicIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.Hub,
            contentDescription = null,
        )
    }

    /**
     * The tint is read from the current theme on every composition, so this icon follows theme
     * changes instead of keeping a fixed color.
     */
    internal val deleteIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }
}
