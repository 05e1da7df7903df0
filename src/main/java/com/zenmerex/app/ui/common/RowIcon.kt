package com.zenmerex.app.ui.common

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One icon button on a row, described by [description] for accessibility.
 */
class RowIcon(
  val icon: ImageVector,
  val description: String,
  val onClick: () -> Unit,
)
