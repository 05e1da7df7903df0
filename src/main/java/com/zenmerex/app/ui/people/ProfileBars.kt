package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText

/** The profile pages' top bar height: the status bar plus a 56dp row. */
@Composable
fun profileBarHeight(): Dp {
    val d = LocalDensity.current
    return with(d) { WindowInsets.statusBars.getTop(d).toDp() } + 56.dp
}

/** A header track that lives as long as the page. */
@Composable
fun rememberProfileHeaderTrack(): ProfileHeaderTrack = remember { ProfileHeaderTrack() }

/** Marks the page whose top the header is measured from. */
fun Modifier.underBar(track: ProfileHeaderTrack): Modifier =
    onGloballyPositioned { track.pageTop = it.positionInRoot().y }

/** Marks the profile header, so the bar knows when the header has scrolled under it. */
fun Modifier.profileHeader(track: ProfileHeaderTrack): Modifier =
    onGloballyPositioned { track.headerBottom = it.positionInRoot().y + it.size.height }

/**
 * The scrolling body of a profile page: [content] (the header and its cards), then the shared
 * media section that [panel] draws, kept [topPadding] clear of the bar.
 */
@Composable
fun PeopleProfileBody(
    modifier: Modifier = Modifier,
    panel: (@Composable (@Composable () -> Unit) -> Unit)? = null,
    topPadding: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier.verticalScroll(rememberScrollState())) {
        content()
        panel?.invoke { Spacer(Modifier.height(topPadding)) }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * The bar over a profile page: transparent over the header, [solid] with the [title] once the
 * header has gone under it. [hasBack] shows the back button, a cross in a [panel]; [menuSlot] goes
 * at the end. Twins: [name] of [title], [backgroundVisible] of [solid].
 */
@Composable
fun ProfileTopBar(
    title: String = "",
    subtitle: String? = null,
    solid: Boolean = true,
    onBack: () -> Unit = {},
    panel: Boolean = false,
    hasBack: Boolean = true,
    name: String = title,
    backgroundVisible: Boolean = solid,
    menuSlot: @Composable RowScope.() -> Unit = {},
) {
    val ink = if (backgroundVisible) MaterialTheme.colorScheme.onSurface else Color.White
    Box(
        Modifier.fillMaxWidth().height(profileBarHeight())
            .background(if (backgroundVisible) MaterialTheme.colorScheme.surface else Color.Transparent),
    ) {
        CompositionLocalProvider(LocalContentColor provides ink) {
            Row(
                Modifier.align(Alignment.BottomStart).fillMaxWidth().height(56.dp).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (hasBack) IconButton(onClick = onBack) {
                    Icon(if (panel) Icons.Outlined.Close else Icons.AutoMirrored.Outlined.ArrowBack, if (panel) "Закрыть" else "Назад")
                }
                Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                    if (backgroundVisible) {
                        AppText(name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                        if (!subtitle.isNullOrEmpty()) AppText(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                    }
                }
                menuSlot()
            }
        }
    }
}
