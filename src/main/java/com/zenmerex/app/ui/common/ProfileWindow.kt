package com.zenmerex.app.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ViewSidebar
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * True inside the content of a [ProfileWindow] that is shown as a dialog window.
 */
val LocalProfileWindow: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * Upper bounds of the dialog window; on smaller screens it shrinks to a share
 * of the available space.
 */
val PROFILE_WINDOW_WIDTH = 440.dp
val PROFILE_WINDOW_HEIGHT = 860.dp

/**
 * Shows [content] in a floating dialog window when the window class hosts sheets
 * as dialogs, otherwise as a full-size page that slides in from the side.
 */
@Composable
fun ProfileWindow(
    visible: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    if (windowClass().sheetsAsDialogs) {
        // When hidden, the dialog leaves composition at once, so this branch has no exit
        // animation, unlike the page branch below.
        if (!visible) return
        // Turning off the platform default width lets the Surface's own width below decide the
        // window size.
        Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
            // maxWidth and maxHeight are the space the dialog can use. On a 400 dp wide screen the
            // width becomes min(440, 376) = 376 dp.
            BoxWithConstraints {
                // The window keeps its fixed size but never exceeds 94% / 92% of the screen.
                Surface(
                    modifier =
                        Modifier
                            .width(minOf(PROFILE_WINDOW_WIDTH, maxWidth * 0.94f))
                            .height(minOf(PROFILE_WINDOW_HEIGHT, maxHeight * 0.92f)),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.background,
                    shadowElevation = 16.dp,
                ) {
                    // Only the dialog branch sets this to true; content shown as a page sees the
                    // default false.
                    CompositionLocalProvider(LocalProfileWindow provides true) {
                        OnGlass { content() }
                    }
                }
            }
        }
    } else {
        // Here the content stays composed while the exit slide and fade run, and modifier is
        // applied only in this branch.
        AnimatedVisibility(
            visible = visible,
            modifier = modifier,
            // Slide + fade, starting a quarter of the width away.
            enter =
                fadeIn() + slideInHorizontally(
                    initialOffsetX = { it / 4 },
                ),
            exit =
                fadeOut() + slideOutHorizontally(
                    targetOffsetX = { it / 4 },
                ),
        ) {
            GlassLayer(color = MaterialTheme.colorScheme.background, modifier = Modifier.fillMaxSize()) {
                content()
            }
        }
    }
}

/**
 * A side column of fixed width, separated from the main pane by a hairline divider.
 */
@Composable
fun SideColumn(content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The divider is emitted first in the Row, so it sits on the start edge, between the main
        // pane and the column.
        VerticalDivider(
            color =
                MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
        )
        GlassLayer(
            color = MaterialTheme.colorScheme.background,
            modifier = Modifier.width(SIDE_COLUMN_WIDTH).fillMaxHeight(),
        ) {
            content()
        }
    }
}

/**
 * Toggle button for the side panel. While the panel is [shown] the icon is tinted
 * with the primary color, otherwise it uses the current content color.
 */
@Composable
fun SidePanelButton(
    shown: Boolean,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick) {
        // The description names the action a click will take, so it flips with shown.
        Icon(
            Icons.Outlined.ViewSidebar,
            contentDescription = if (shown) "Скрыть панель" else "Показать панель",
            tint = if (shown) MaterialTheme.colorScheme.primary else LocalContentColor.current,
        )
    }
}

/**
 * The side panel's width.
 */
val SIDE_COLUMN_WIDTH = 360.dp

/** Minimum chat area that must remain next to a side panel. */
val CHAT_SIDE_MIN_AREA = 760.dp
