package com.zenmerex.app.ui.common

/**
 * The reorder math for drag-to-reorder lists: each row moves by the other rows'
 * sizes plus the gap between; a slot's offset is the sum of the sizes it passes;
 * and a pointer passes a neighbour once it has travelled more than half of that
 * neighbour's size.
 */
object Reorder {
  /** Duration of the settle animation, in milliseconds. */
  const val MS = 180

  /**
   * The slot a row currently aims at while its pointer has travelled [delta]:
   * the furthest index out in that direction whose neighbour it has passed by
   * more than half that neighbour's size.
   */
  fun target(
    sizes: List<Float>,
    gap: Float,
    from: Int,
    delta: Float,
  ): Int {
    // A row not in the list, such as index -1 for an unknown key, aims at no other slot.
    if (from !in sizes.indices) return from
    var slot = from
    var left = delta
    if (left > 0f) {
      // Example: sizes 40, 40, 40, gap 8, from 0, delta 30. Since 30 > 20 it passes row 1, leaving
      // 30 - 48 = -18, so the slot is 1.
      while (slot + 1 < sizes.size && left > sizes[slot + 1] / 2f) {
        left -= sizes[slot + 1] + gap
        slot++
      }
    } else {
      while (slot - 1 >= 0 && -left > sizes[slot - 1] / 2f) {
        left += sizes[slot - 1] + gap
        slot--
      }
    }
    return slot
  }

  /**
   * How far row [i] shifts to show the drag from [from] to [to] — each
   * neighbour in between steps by the dragged row's size plus the gap.
   */
  fun shift(
    sizes: List<Float>,
    gap: Float,
    from: Int,
    to: Int,
    i: Int,
  ): Float =
    if (from !in sizes.indices || i == from) 0f
    else if (from < to && i in from + 1..to) -(sizes[from] + gap)
    else if (from > to && i in to..<from) sizes[from] + gap else 0f

  /**
   * The along-axis offset of slot [to] from slot [from]: the sizes (plus gaps)
   * of the rows passed on the way, summed in double precision.
   */
  fun slot(
    sizes: List<Float>,
    gap: Float,
    from: Int,
    to: Int,
  ): Float {
    // Example: sizes 40, 50, 60, gap 8. From 0 to 2 is 58 + 68 = 126; from 2 to 0 is -(48 + 58) =
    // -106.
    var px = 0.0
    if (to > from) for (i in from + 1..to) px += sizes[i] + gap
    else if (to < from) for (i in to..<from) px += sizes[i] + gap else return 0f
    return if (to > from) px.toFloat() else -px.toFloat()
  }

  /**
   * The offset of row [i] while a slot of [size] opens at [at]: rows at or after
   * it move by the slot's size plus the gap; with no slot, nothing moves.
   */
  fun opening(at: Int?, size: Float, gap: Float, i: Int): Float =
    if (at != null && i >= at) size + gap else 0f

  /** [list] with the element at [from] moved to [to]; the same list when nothing moves. */
  fun <T> moved(
    list: List<T>,
    from: Int,
    to: Int,
  ): List<T> {
    if (from !in list.indices || to !in list.indices || from == to) return list
    // Removing first shifts the later indexes, so the element lands at index [to] of the result:
    // [a, b, c] from 0 to 2 gives [b, c, a].
    return list.toMutableList().also { it.add(to, it.removeAt(from)) }
  }
}
