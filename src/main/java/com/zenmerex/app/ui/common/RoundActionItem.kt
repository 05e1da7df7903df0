package com.zenmerex.app.ui.common

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One action of a round action menu: its [title], [icon] and what it does on
 * click. [selected] makes it a two-state toggle; [hue] gives it its own colour.
 */
class RoundActionItem(
  val title: String,
  val icon: ImageVector,
  val onClick: () -> Unit,
  val selected: Boolean? = null,
  val hue: Hue? = null,
)
