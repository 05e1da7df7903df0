// Stand-in for JediTerm's text buffer model (not served here): the screen and scrollback lines
// of cells (a char and a style each) that JediTerminal writes and TermEmulator reads.
package com.jediterm.terminal.model

import com.jediterm.terminal.TextStyle
import java.util.concurrent.locks.ReentrantLock

/** The current drawing style (SGR state). */
class StyleState {
  var current: TextStyle = TextStyle()
}

/** A selection on the screen; the app's display never has one. */
class TerminalSelection(val start: Pair<Int, Int>, val end: Pair<Int, Int>)

/** One row of cells. A blank cell holds NUL; the second cell of a wide character holds \uE000. */
class TerminalLine(width: Int, style: TextStyle = TextStyle()) {
  class TextEntry(val style: TextStyle, val text: CharSequence)

  internal var chars = CharArray(width)
  internal var styles = Array(width) { style }

  /** The line as runs of cells that share one style. */
  val entries: List<TextEntry>
    get() {
      val out = ArrayList<TextEntry>()
      var start = 0
      for (i in 1..chars.size) {
        if (i == chars.size || styles[i] != styles[start]) {
          out.add(TextEntry(styles[start], String(chars, start, i - start)))
          start = i
        }
      }
      return out
    }

  internal fun fill(from: Int, to: Int, style: TextStyle) {
    for (i in from.coerceAtLeast(0) until to.coerceAtMost(chars.size)) { chars[i] = '\u0000'; styles[i] = style }
  }

  internal fun resize(width: Int) {
    val old = chars.size
    chars = chars.copyOf(width)
    styles = Array(width) { if (it < old) styles[it] else TextStyle() }
  }
}

class TerminalTextBuffer(width: Int, height: Int, private val styleState: StyleState, private val maxHistory: Int) {
  var width: Int = width
    private set
  var height: Int = height
    private set

  private val lock = ReentrantLock()
  private val history = ArrayDeque<TerminalLine>()
  private var screen = MutableList(height) { TerminalLine(width) }
  /** The main screen while the alternate one is shown. */
  private var mainScreen: MutableList<TerminalLine>? = null

  val historyLinesCount: Int get() = history.size

  fun lock() = lock.lock()
  fun unlock() = lock.unlock()

  /** Screen line 0..height-1, or scrollback line -1 (newest) .. -historyLinesCount (oldest). */
  fun getLine(index: Int): TerminalLine = if (index < 0) history[history.size + index] else screen[index]

  private fun blank() = TerminalLine(width, TextStyle(background = styleState.current.background))

  /** Moves lines top..bottom (0-based, inclusive) up by one; the main screen's top line goes to history. */
  internal fun scrollUp(top: Int, bottom: Int) {
    val gone = screen.removeAt(top)
    screen.add(bottom, blank())
    if (top == 0 && mainScreen == null && maxHistory > 0) {
      history.addLast(gone)
      if (history.size > maxHistory) history.removeFirst()
    }
  }

  internal fun scrollDown(top: Int, bottom: Int) {
    screen.removeAt(bottom)
    screen.add(top, blank())
  }

  internal fun useAlternate(on: Boolean) {
    if (on == (mainScreen != null)) return
    if (on) { mainScreen = screen; screen = MutableList(height) { TerminalLine(width) } }
    else { screen = mainScreen!!; mainScreen = null }
  }

  /** Sets a new size; returns how many lines the content moved up (so the cursor can follow). */
  internal fun resize(newWidth: Int, newHeight: Int, cursorRow: Int): Int {
    history.forEach { it.resize(newWidth) }
    var moved = 0
    for (s in listOfNotNull(screen, mainScreen)) {
      s.forEach { it.resize(newWidth) }
      while (s.size > newHeight) {
        // Lines below the cursor go first; then the top lines move into history.
        if (s !== screen || s.size - 1 > cursorRow - moved) s.removeAt(s.size - 1)
        else { val top = s.removeAt(0); moved++; if (mainScreen == null) history.addLast(top) }
      }
      while (s.size < newHeight) s.add(TerminalLine(newWidth))
    }
    while (history.size > maxHistory) history.removeFirst()
    width = newWidth
    height = newHeight
    return moved
  }
}
