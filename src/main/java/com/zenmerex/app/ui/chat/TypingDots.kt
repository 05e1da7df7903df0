package com.zenmerex.app.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AgentSurface
import com.zenmerex.app.ui.theme.LocalAppTokens

@Composable
fun TypingDots(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "dots")
    val dotAlpha by transition.animateFloat(0.3f, 1f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "a")
    // clearAndSetSemantics drops the dots' own semantics and exposes only the test tag, so
    // accessibility services see a single node.
    Row(
        modifier.clearAndSetSemantics { testTag = "typing-dots" },
        Arrangement.spacedBy(4.dp), Alignment.Top,
    ) {
        // Worked numbers: outer dots run 0.3 to 1 while the middle gets 1.3 - alpha, so 0.3 maps
        // to 1.0 and 1.0 maps to 0.3, keeping every dot in the same 0.3 to 1 range.
        repeat(3) {
            // The middle dot pulses in opposite phase to the outer two.
            Box(
                Modifier
                    .size(6.dp)
                    .alpha(if (it == 1) 1.3f - dotAlpha else dotAlpha)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary),
            )
        }
    }
}

/**
 * Collapsible fold card.
 *
 * Owns the title-row chrome (the icon + [title] header that toggles [onToggle]) and the
 * expand/collapse machinery (an [AnimatedVisibility] that grows vertically into [body]),
 * on top of an [AgentSurface] sized by [animateContentSize]. Callers supply collapsed-vs-
 * expanded *content* via [title] and [body], and may append extra controls after the
 * built-in chevron via [trailing].
 *
 * @param open whether the [body] is expanded.
 * @param onToggle invoked when the title row is clicked.
 * @param icon the icon shown at the start of the title row.
 * @param title the collapsed header content, after the icon.
 * @param iconTint tint for [icon].
 * @param chevron whether to show the expand/collapse chevron after the title.
 * @param trailing extra row content placed after the chevron.
 * @param below optional slot rendered inside the card, below the toggle row and above the
 *   revealed [body], for adornments that sit underneath the header.
 * @param tone optional accent color. When provided, the card gets a *bigger* spacing gap
 *   around it and larger corners, and its surface is tinted toward [tone] (more strongly
 *   in the dark theme).
 * @param body the content revealed when [open].
 */
@Composable
fun FoldCard(
    open: Boolean,
    onToggle: () -> Unit,
    icon: ImageVector,
    title: @Composable () -> Unit,
    iconTint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    chevron: Boolean = true,
    trailing: @Composable RowScope.() -> Unit = {},
    below: (@Composable () -> Unit)? = null,
    tone: Color? = null,
    body: @Composable () -> Unit,
) {
    val baseSurface = MaterialTheme.colorScheme.surfaceContainer
    // Missing app tokens count as the light theme.
    val dark = LocalAppTokens.current?.dark == true
    // A tone tints the surface toward it, more strongly in the dark theme.
    val surface = if (tone != null) {
        // For example, with a tone in the dark theme the surface moves 20% of the way from
        // surfaceContainer toward the tone; in light it moves 12%.
        androidx.compose.ui.graphics.lerp(baseSurface, tone, if (dark) 0.2f else 0.12f)
    } else {
        baseSurface
    }
    // A tone gives the card a bigger gap around it; a plain fold keeps the regular spacing.
    // animateContentSize keeps the reflow smooth.
    AgentSurface(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = if (tone != null) 4.dp else 3.dp)
            .animateContentSize(),
        RoundedCornerShape(if (tone != null) 18.dp else 14.dp),
        surface,
    ) {
        Column {
            // clickable comes before padding, so the padded area also receives taps, not just the
            // icon and title.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onToggle)
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both icons pass a null description and are left unlabelled for accessibility.
                Icon(
                    icon,
                    contentDescription = null,
                    Modifier.size(16.dp).clip(RoundedCornerShape(6.dp)),
                    tint = iconTint,
                )
                Spacer(Modifier.width(8.dp))
                title()
                // The weighted spacer takes only the width left after the other children, pushing
                // the chevron and trailing to the end; a wide title leaves it zero width.
                Spacer(Modifier.weight(1f))
                if (chevron) {
                    Icon(
                        if (open) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                        contentDescription = null,
                        Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // trailing sits inside the clickable row; taps on trailing content that does not
                // handle clicks itself also toggle the card.
                trailing()
            }
            // Caller-provided adornments that sit under the header, above the expandable body.
            below?.invoke()
            // Expansion uses a low-stiffness spring, so opening settles more slowly than the
            // default-spec collapse.
            AnimatedVisibility(
                open,
                enter = expandVertically(spring(stiffness = Spring.StiffnessLow)) + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) {
                Column(
                    Modifier.padding(start = 24.dp, end = 12.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    body()
                }
            }
        }
    }
}
