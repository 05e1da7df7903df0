/*
 * Shows two animated bottom bars: an undo bar with a message and a tappable action, and a shorter
 * hint bar. Each one starts a timer keyed on its current value and calls onGone when the timer
 * ends. A null value hides the bar through AnimatedVisibility, so the caller must clear its state
 * in onGone or the bar stays up. Both bars share BarSurface for insets, inverse colors and a
 * polite live region.
 */
package com.zenmerex.app.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Time the undo bar stays up before onGone fires: 8000 ms, which is eight seconds.
 */
private const val UNDO_MS = 8000L

@Composable
fun UndoBar(undo: Undo?, modifier: Modifier = Modifier, onGone: () -> Unit) {
    // The effect is keyed on undo. A new value that is not equal to the old one cancels the old
    // delay and starts a fresh eight-second one. When undo turns null, the effect leaves
    // composition and its pending delay is cancelled.
    if (undo != null) LaunchedEffect(undo) { delay(UNDO_MS); onGone() }
    AnimatedVisibility(
        undo != null, modifier = modifier,
        enter = fadeIn() + slideInVertically { it / 2 },
        exit = fadeOut() + slideOutVertically { it / 2 },
    ) {
        undo?.let { u ->
            BarSurface(Modifier.widthIn(max = 560.dp).fillMaxWidth()) {
                Row(
                    Modifier.heightIn(min = 52.dp).padding(start = 16.dp, end = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has no content description, so TalkBack reads only the text. The 12
                    // dp spacer is added only with the icon, so without one the text starts at the
                    // 16 dp padding.
                    u.icon?.let {
                        Icon(it, null, Modifier.size(22.dp))
                        Spacer(Modifier.width(12.dp))
                    }
                    // weight(1f) gives the message all the width left after the action, so a long
                    // message wraps instead of pushing the action off the bar.
                    AppText(u.text, Modifier.weight(1f).padding(vertical = 10.dp), style = MaterialTheme.typography.bodyMedium)
                    // A tap runs the undo and then calls onGone at once, so the caller can clear
                    // the bar without waiting for the timer. softWrap and maxLines keep the action
                    // label on one line.
                    AppText(
                        u.action,
                        Modifier.clip(RoundedCornerShape(14.dp))
                            .clickable(role = Role.Button, onClick = withTap { u.run(); onGone() })
                            .padding(horizontal = 12.dp, vertical = 12.dp),
                        color = MaterialTheme.colorScheme.inversePrimary,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Insets and margins are applied before the caller's modifier, so a width cap such as widthIn(max
 * = 560.dp) limits the surface inside those margins, not around them.
 */
@Composable
private fun BarSurface(modifier: Modifier, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    Surface(
        modifier = Modifier.navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 16.dp)
            .then(modifier)
            // Announce the message as it appears (TalkBack).
            .semantics { liveRegion = LiveRegionMode.Polite },
        shape = shape,
        color = MaterialTheme.colorScheme.inverseSurface,
        contentColor = MaterialTheme.colorScheme.inverseOnSurface,
        tonalElevation = 0.dp, shadowElevation = 6.dp,
        content = content,
    )
}

/** A short hint line with an optional icon; [onGone] is called once [BarHint.ms] has passed. */
@Composable
fun HintBar(hint: BarHint?, modifier: Modifier = Modifier, onGone: () -> Unit) {
    // Same timing logic as UndoBar, but the delay comes from the hint's own ms value rather than a
    // fixed constant.
    if (hint != null) LaunchedEffect(hint) { delay(hint.ms); onGone() }
    AnimatedVisibility(
        hint != null, modifier = modifier,
        enter = fadeIn() + slideInVertically { it / 2 },
        exit = fadeOut() + slideOutVertically { it / 2 },
    ) {
        hint?.let { h ->
            BarSurface(Modifier.widthIn(max = 420.dp)) {
                Row(
                    Modifier.heightIn(min = 44.dp).padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    h.icon?.let {
                        Icon(it, null, Modifier.size(20.dp))
                        Spacer(Modifier.width(10.dp))
                    }
                    // With no weight, the text's own width sets the row's width.
                    AppText(h.text, Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
