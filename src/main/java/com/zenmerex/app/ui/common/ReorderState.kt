package com.zenmerex.app.ui.common

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Pointer-driven reordering under the [Reorder] laws: press to grab, the row
 * follows the pointer along the list's axis, every other row's shift is derived
 * from the measured sizes each frame, releasing commits the new order once, and
 * cancelling hands the row back to the slot it started from. After a release or
 * cancel the row eases from its offset to its slot.
 *
 * Keyed by whatever identifies a row, so several surfaces can reorder
 * independently. Slot sizes are measured by the rows and recorded in [sizes];
 * the drag reads them.
 */
class ReorderState<K>(
  private val scope: CoroutineScope,
  val horizontal: Boolean,
  private val gap: Float,
  onMove: (List<K>) -> Unit,
) {
  /** Called once per drop with the new order. */
  internal var onMove by mutableStateOf(onMove)

  internal val sizes = mutableStateMapOf<K, Float>()
  internal val across = mutableStateMapOf<K, Float>()

  /** The row captive of the pointer, or null at rest. */
  var dragged by mutableStateOf<K?>(null)
    private set

  /** Along-axis travel of the dragged row from where it was grabbed. */
  var delta by mutableFloatStateOf(0f)
    private set

  /** The cross-axis band each row occupies; a pointer outside the dragged row's band is [outside]. */
  internal val bands = mutableStateMapOf<K, ClosedFloatingPointRange<Float>>()

  /** Cross-axis offset of each row's handle, added to the pointer's position within the handle. */
  internal val handles = mutableStateMapOf<K, Float>()
  /**
   * Null until the pointer reports from a row with a recorded handle; while it is null the pointer
   * never counts as outside.
   */
  private var pointerAcross by mutableStateOf<Float?>(null)

  /** The row easing back into its slot after a drop, or null. */
  var settling by mutableStateOf<K?>(null)
    private set
  private var settleFrom by mutableFloatStateOf(0f)
  /**
   * At 1 the ease is done and the settle offset is 0.
   */
  private var settleProgress by mutableFloatStateOf(1f)
  private var settleJob: Job? = null

  /** The order on screen this frame — the source of every slot. */
  internal var shown: List<K> = emptyList()

  /**
   * The order committed by the last drop and the order it replaced; both are null when nothing is
   * held.
   */
  private var pending: List<K>? = null
  private var pendingOver: List<K>? = null

  val focus = FocusRequester()

  /** The slot the dragged row aims at, or its own slot while the pointer is [outside]; null at rest. */
  fun target(): Int? {
    val k = dragged ?: return null
    val from = shown.indexOf(k)
    if (outside) return from
    return Reorder.target(sizesNow(), gap, from, delta)
  }

  /** Whether the pointer has left the dragged row's cross-axis band. */
  val outside: Boolean
    get() {
      val k = dragged ?: return false
      val across = pointerAcross ?: return false
      val band = bands[k] ?: return false
      return across !in band
    }

  /**
   * The frame's order: the order from the last drop is kept while the source
   * still reports the order it replaced and holds the same keys; otherwise
   * [given] is shown.
   */
  fun order(given: List<K>): List<K> {
    val carried = pending
    // Any reported order other than the replaced one, including the new order itself, releases the
    // held order.
    if (carried != null && given != pendingOver) {
      pending = null
      pendingOver = null
    }
    // Even while the order is held, a change in the set of keys lets [given] win.
    val order = if (pending != null && carried!!.toSet() == given.toSet()) carried else given
    shown = order
    return order
  }

  /** [shown]'s sizes, the same length, in its own indexes; unmeasured rows count as 0. */
  private fun sizesNow(): List<Float> = shown.map { sizes[it] ?: 0f }

  /**
   * The offset this frame paints [key] at: the dragged row follows the pointer,
   * the settling row follows its ease, and every other row shifts to open the
   * slot the dragged row aims at.
   */
  fun offsetOf(key: K): Float {
    if (dragged == key) return delta
    // Example: settleFrom 60 at progress 0.25 paints the row at 45.
    if (settling == key) return settleFrom * (1f - settleProgress)
    val k = dragged ?: return 0f
    val sizes = sizesNow()
    val from = shown.indexOf(k)
    val slot = target() ?: return 0f
    return Reorder.shift(sizes, gap, from, slot, shown.indexOf(key))
  }

  /** Record the pointer's cross-axis position, given its position within [key]'s handle. */
  fun pointer(key: K, inHandle: Float) {
    // For a row with no recorded handle offset, the last pointer position is kept.
    handles[key]?.let { pointerAcross = it + inHandle }
  }

  /** Grab a row and request focus. */
  fun start(key: K) {
    // A new grab cuts short any ease, and that row snaps into its slot.
    settleJob?.cancel()
    settling = null
    dragged = key
    delta = 0f
    pointerAcross = null
    try {
      focus.requestFocus()
    } catch (e: Throwable) {
      // Focus could not be taken; the drag carries on without it.
    }
  }

  /**
   * Carry the grabbed row by the pointer along the list's axis, bounded by the
   * travel to the first and last slots.
   */
  fun drag(
    along: Float,
    across: Float,
  ) {
    val k = dragged ?: return
    val from = shown.indexOf(k)
    val sizes = sizesNow()
    // A row missing from [shown] is not bounded. Otherwise the bounds run from the non-positive
    // travel to slot 0 up to the travel to the last slot.
    delta =
      if (from < 0) delta + along
      else (delta + along).coerceIn(Reorder.slot(sizes, gap, from, 0), Reorder.slot(sizes, gap, from, sizes.lastIndex))
  }

  /** Release: commit the new order once, or settle back into the current slot. */
  fun end() {
    val k = dragged ?: return
    val from = shown.indexOf(k)
    // The slot the drag aims at, or its own when there is none.
    val to = target() ?: from
    // A row not in [shown], or one aimed at its own slot, commits nothing.
    if (from < 0 || to == from) {
      settle(k, delta)
      return
    }
    val next = Reorder.moved(shown, from, to)
    // Hold the new order until the source stops reporting the old one.
    pendingOver = shown
    pending = next
    // Settle from the row's offset relative to its new slot.
    settle(k, delta - Reorder.slot(sizesNow(), gap, from, to))
    // Reassigned only after the settle offset above has been taken, since that offset measures the
    // travel in the old order's indexes.
    shown = next
    onMove(next)
  }

  /** Cancel: the row settles back into its slot, the order unchanged. */
  fun cancel() {
    val k = dragged ?: return
    settle(k, delta)
  }

  private fun settle(key: K, from: Float) {
    dragged = null
    delta = 0f
    pointerAcross = null
    settling = key
    settleFrom = from
    settleProgress = 0f
    // Cancelling the earlier ease keeps its closing step from clearing [settling] for this row.
    settleJob?.cancel()
    settleJob =
      scope.launch {
        animate(0f, 1f, animationSpec = tween(Reorder.MS, easing = FastOutSlowInEasing)) { value, _ ->
          settleProgress = value
        }
        // Runs only when the ease finishes without being cancelled.
        settling = null
      }
  }
}
