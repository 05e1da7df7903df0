package com.zenmerex.app.ui.common

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onPlaced

/**
 * One row's place in a [RowLines] card: [outer] goes on the row, [words] on its
 * text. Each placement records the text's x and the row's y, in the card's
 * coordinates, in [RowLines.rows].
 */
class RowLine(
  private val lines: RowLines,
) {
  /**
   * Set when the row is placed; until then the text's placements record nothing.
   */
  private var rowCoords: LayoutCoordinates? = null

  val outer: Modifier =
    Modifier.onPlaced {
      rowCoords = it
    }

  val words: Modifier =
    Modifier.onPlaced { coords ->
      val line = lines.card ?: return@onPlaced
      val row = rowCoords ?: return@onPlaced
      // Only measure while the card, the row and the text are all attached.
      if (!line.isAttached || !row.isAttached) return@onPlaced
      if (!coords.isAttached) return@onPlaced
      // x comes from the text and y from the row. A conversion that throws skips this placement.
      val at =
        runCatching {
          Offset(line.localPositionOf(coords, Offset.Zero).x, line.localPositionOf(row, Offset.Zero).y)
        }.getOrNull() ?: return@onPlaced
      // Writes only when the position has changed.
      if (lines.rows[this] != at) lines.rows[this] = at
    }

  /** Removes this row from the card's recorded positions and lit rows. */
  internal fun gone() {
    lines.rows.remove(this)
    lines.lit.remove(this)
  }

  /** Marks this row as lit or not. */
  internal fun lit(on: Boolean) {
    if (on) lines.lit[this] = true else lines.lit.remove(this)
  }
}
