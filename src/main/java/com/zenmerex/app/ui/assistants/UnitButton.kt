package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.theme.AppTokens
import com.zenmerex.app.ui.theme.LocalAppTokens

/** Diameter of a [UnitButton], provided by [UnitRail]. */
val LocalUnitButton: ProvidableCompositionLocal<Dp> = compositionLocalOf { Dp.Unspecified }

/** Bottom-aligned level bars, one 3dp-wide bar per entry of [heights] (in dp). */
@Composable
internal fun LevelBars(
  heights: List<Int>,
  color: Color,
) {
  // The fixed 13dp height caps every bar, so entries above 13 draw at 13dp. An empty list still
  // takes up the full height.
  Row(
    modifier = Modifier.height(13.dp),
    horizontalArrangement = Arrangement.spacedBy(2.dp),
    verticalAlignment = Alignment.Bottom,
  ) {
    heights.forEach { h ->
      Box(
        modifier =
          Modifier
            .size(3.dp, h.dp)
            .clip(RoundedCornerShape(1.5.dp))
            .background(color),
      )
    }
  }
}

/**
 * Round rail button sized by [LocalUnitButton]. kind — plain: no fill under
 * onSurface ink; lit: primary fill under onPrimary ink; off: onSurface fill
 * under surface ink; end: danger fill (error when no tokens) under white ink.
 * A disabled button dims its icon.
 */
@Composable
fun UnitButton(
  icon: ImageVector,
  description: String,
  kind: UnitButtonKind = UnitButtonKind.Plain,
  enabled: Boolean = true,
  onClick: () -> Unit,
) {
  // Only UnitRail provides this; outside a rail it stays Dp.Unspecified.
  val size = LocalUnitButton.current
  val tokens: AppTokens? = LocalAppTokens.current
  val (container, content) = when (kind) {
    UnitButtonKind.Plain -> Color.Transparent to MaterialTheme.colorScheme.onSurface
    UnitButtonKind.Lit -> MaterialTheme.colorScheme.primary to MaterialTheme.colorScheme.onPrimary
    UnitButtonKind.Off -> MaterialTheme.colorScheme.onSurface to MaterialTheme.colorScheme.surface
    // LocalAppTokens may be null, so the theme's error colour takes over.
    UnitButtonKind.End -> (tokens?.danger ?: MaterialTheme.colorScheme.error) to Color.White
  }
  Box(
    modifier = Modifier
      .size(size)
      .clip(CircleShape)
      .background(container)
      .clickable(enabled = enabled, onClickLabel = description, role = Role.Button, onClick = onClick)
      .semantics(mergeDescendants = false) { contentDescription = description },
    contentAlignment = Alignment.Center,
  ) {
    Icon(
      icon,
      contentDescription = null,
      // Icon takes 56% of the button.
      modifier = Modifier.size(size * 0.56f),
      tint = if (enabled) content else content.copy(alpha = 0.38f),
    )
  }
}

/**
 * Column of rail buttons: provides the button diameter (29dp when [small],
 * 36dp otherwise) and onSurface as the content colour.
 */
@Composable
internal fun UnitRail(
  small: Boolean,
  content: @Composable ColumnScope.() -> Unit,
) {
  // UnitButton sets its own tint, so this content colour reaches only other children of the rail.
  CompositionLocalProvider(
    LocalUnitButton provides if (small) 29.dp else 36.dp,
    LocalContentColor provides MaterialTheme.colorScheme.onSurface,
  ) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      content()
    }
  }
}
