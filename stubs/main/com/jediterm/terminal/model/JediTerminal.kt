// Stand-in for JediTerm's JediTerminal (not served here): the VT100 terminal state that the
// emulator drives: cursor (1-based), writing, erasing, scrolling, modes, replies and key codes.
package com.jediterm.terminal.model

import com.jediterm.core.util.TermSize
import com.jediterm.terminal.CursorShape
import com.jediterm.terminal.RequestOrigin
import com.jediterm.terminal.TerminalDisplay
import com.jediterm.terminal.TerminalOutputStream
import com.jediterm.terminal.TextStyle
import com.jediterm.terminal.emulator.mouse.MouseFormat
import com.jediterm.terminal.emulator.mouse.MouseMode
import com.jediterm.terminal.util.WidecharwidthProvider

/**
 * Keeps the cursor, scroll region and a few modes over a TerminalTextBuffer. It takes the buffer's
 * lock for each change and tells the display of cursor moves, scrolls and mode switches.
 */
class JediTerminal(
  private val display: TerminalDisplay,
  private val buffer: TerminalTextBuffer,
  private val styleState: StyleState,
) {
  var cursorX: Int = 1
    private set
  var cursorY: Int = 1
    private set

  /** The style that text written next gets (SGR). */
  var style: TextStyle
    get() = styleState.current
    set(value) { styleState.current = value }

  private var output: TerminalOutputStream? = null
  private var wrapPending = false
  private var scrollTop = 1
  private var scrollBottom = buffer.height
  private var applicationCursorKeys = false
  private var saved: Triple<Int, Int, TextStyle>? = null
  private val widths = WidecharwidthProvider()

  fun setTerminalOutput(output: TerminalOutputStream) {
    this.output = output
  }

  private fun line() = buffer.getLine(cursorY - 1)

  /** Changes hold the buffer's lock, so a snapshot never sees half of one. */
  private inline fun <T> locked(block: () -> T): T {
    buffer.lock()
    try {
      return block()
    } finally {
      buffer.unlock()
    }
  }

  private fun moveTo(x: Int, y: Int) {
    locked {
      cursorX = x.coerceIn(1, buffer.width)
      cursorY = y.coerceIn(1, buffer.height)
      wrapPending = false
      display.setCursor(cursorX, cursorY)
    }
  }

  fun writeCharacters(text: String) {
    locked {
      var i = 0
      while (i < text.length) {
        val cp = text.codePointAt(i)
        val n = Character.charCount(cp)
        val wide = widths.isDoubleWidth(cp, display.ambiguousCharsAreDoubleWidth())
        val cells = if (wide || n == 2) 2 else 1
        if (wrapPending || cursorX + cells - 1 > buffer.width) { carriageReturn(); newLine() }
        val line = line()
        for (k in 0 until cells) {
          val x = cursorX - 1 + k
          if (x >= buffer.width) break
          line.chars[x] = if (k < n) text[i + k] else '\uE000'
          line.styles[x] = styleState.current
        }
        if (cursorX + cells > buffer.width) { cursorX = buffer.width; wrapPending = true } else cursorX += cells
        i += n
      }
    }
  }

  fun newLine() {
    locked {
      wrapPending = false
      if (cursorY == scrollBottom) scrollUp(1) else if (cursorY < buffer.height) cursorY++
    }
  }

  fun carriageReturn() = moveTo(1, cursorY)

  fun backspace() = moveTo(cursorX - 1, cursorY)

  /**
   * Tab stops are fixed every eight columns here, and none can be set or cleared, unlike xterm.
   */
  fun horizontalTab() = moveTo((cursorX - 1) / 8 * 8 + 9, cursorY)

  fun reverseIndex() {
    locked {
      wrapPending = false
      if (cursorY == scrollTop) scrollDown(1) else moveTo(cursorX, cursorY - 1)
    }
  }

  fun beep() = display.beep()

  fun cursorUp(n: Int) = moveTo(cursorX, cursorY - n.coerceAtLeast(1))
  fun cursorDown(n: Int) = moveTo(cursorX, cursorY + n.coerceAtLeast(1))
  fun cursorForward(n: Int) = moveTo(cursorX + n.coerceAtLeast(1), cursorY)
  fun cursorBackward(n: Int) = moveTo(cursorX - n.coerceAtLeast(1), cursorY)
  fun cursorPosition(x: Int, y: Int) = moveTo(x, y)

  /** 0: cursor to end, 1: start to cursor, 2 and 3: all. */
  fun eraseInDisplay(mode: Int) {
    locked {
      val blank = blankStyle()
      // Mode 3 is handled like 2 here and keeps the scrollback, whereas xterm's ED 3 also clears
      // the saved lines.
      when (mode) {
        0 -> { line().fill(cursorX - 1, buffer.width, blank); for (y in cursorY until buffer.height) buffer.getLine(y).fill(0, buffer.width, blank) }
        1 -> { line().fill(0, cursorX, blank); for (y in 0 until cursorY - 1) buffer.getLine(y).fill(0, buffer.width, blank) }
        else -> for (y in 0 until buffer.height) buffer.getLine(y).fill(0, buffer.width, blank)
      }
    }
  }

  fun eraseInLine(mode: Int) {
    locked {
      val blank = blankStyle()
      when (mode) {
        0 -> line().fill(cursorX - 1, buffer.width, blank)
        1 -> line().fill(0, cursorX, blank)
        else -> line().fill(0, buffer.width, blank)
      }
    }
  }

  fun eraseCharacters(n: Int) = locked { line().fill(cursorX - 1, cursorX - 1 + n.coerceAtLeast(1), blankStyle()) }

  /** Shifts the rest of the line left (delete) or right (insert) by n cells. */
  fun shiftCharacters(n: Int, delete: Boolean) {
    locked {
      val line = line()
      val from = cursorX - 1
      val count = n.coerceAtLeast(1).coerceAtMost(buffer.width - from)
      val keep = buffer.width - from - count
      if (delete) {
        line.chars.copyInto(line.chars, from, from + count, buffer.width)
        line.styles.copyInto(line.styles, from, from + count, buffer.width)
        line.fill(from + keep, buffer.width, blankStyle())
      } else {
        line.chars.copyInto(line.chars, from + count, from, from + keep)
        line.styles.copyInto(line.styles, from + count, from, from + keep)
        line.fill(from, from + count, blankStyle())
      }
    }
  }

  fun scrollUp(n: Int) {
    locked {
      repeat(n.coerceAtLeast(1)) { buffer.scrollUp(scrollTop - 1, scrollBottom - 1) }
      display.scrollArea(scrollTop, scrollBottom - scrollTop + 1, -n)
    }
  }

  fun scrollDown(n: Int) {
    locked {
      repeat(n.coerceAtLeast(1)) { buffer.scrollDown(scrollTop - 1, scrollBottom - 1) }
      display.scrollArea(scrollTop, scrollBottom - scrollTop + 1, n)
    }
  }

  /** Insert (IL) or delete (DL) lines at the cursor, inside the scroll region. */
  fun insertOrDeleteLines(n: Int, insert: Boolean) {
    locked {
      if (cursorY < scrollTop || cursorY > scrollBottom) return
      repeat(n.coerceAtLeast(1).coerceAtMost(scrollBottom - cursorY + 1)) {
        if (insert) buffer.scrollDown(cursorY - 1, scrollBottom - 1) else buffer.scrollUp(cursorY - 1, scrollBottom - 1)
      }
      moveTo(1, cursorY)
    }
  }

  fun setScrollingRegion(top: Int, bottom: Int) {
    val t = top.coerceIn(1, buffer.height)
    val b = bottom.coerceIn(1, buffer.height)
    if (t < b) { scrollTop = t; scrollBottom = b }
    moveTo(1, 1)
  }

  fun saveCursor() {
    saved = Triple(cursorX, cursorY, styleState.current)
  }

  fun restoreCursor() {
    val (x, y, style) = saved ?: Triple(1, 1, TextStyle())
    styleState.current = style
    moveTo(x, y)
  }

  fun setCursorShape(shape: CursorShape?) = display.setCursorShape(shape)

  fun setWindowTitle(title: String) = display.setWindowTitle(title)

  /** DEC private modes (CSI ? n h / l). */
  fun setDecMode(mode: Int, on: Boolean) {
    locked {
      // Only these modes are known; others that xterm honours, such as origin mode (6) and
      // autowrap (7), are ignored, so wrapping is always on.
      when (mode) {
        1 -> applicationCursorKeys = on
        25 -> display.setCursorVisible(on)
        47, 1047, 1049 -> {
          if (mode == 1049 && on) saveCursor()
          buffer.useAlternate(on)
          display.useAlternateScreenBuffer(on)
          if (mode == 1049 && !on) restoreCursor()
        }
        1000 -> display.terminalMouseModeSet(if (on) MouseMode.MOUSE_REPORTING_NORMAL else MouseMode.MOUSE_REPORTING_NONE)
        1002 -> display.terminalMouseModeSet(if (on) MouseMode.MOUSE_REPORTING_BUTTON_MOTION else MouseMode.MOUSE_REPORTING_NONE)
        1003 -> display.terminalMouseModeSet(if (on) MouseMode.MOUSE_REPORTING_ALL_MOTION else MouseMode.MOUSE_REPORTING_NONE)
        1006 -> display.setMouseFormat(if (on) MouseFormat.MOUSE_FORMAT_SGR else MouseFormat.MOUSE_FORMAT_XTERM)
        2004 -> display.setBracketedPasteMode(on)
      }
    }
  }

  /** CSI 6 n: cursor position report; CSI c: primary device attributes (a VT100 with advanced video). */
  fun cursorPositionReport() = output?.sendString("\u001b[$cursorY;${cursorX}R", false)

  fun deviceAttributes() = output?.sendString("\u001b[?1;2c", false)

  fun resize(size: TermSize, origin: RequestOrigin) {
    locked {
      val moved = buffer.resize(size.columns, size.rows, cursorY - 1)
      scrollTop = 1
      scrollBottom = size.rows
      moveTo(cursorX, cursorY - moved)
    }
  }

  /** The bytes a key with this virtual key code (java.awt.event.KeyEvent numbering) sends, or null. */
  fun getCodeForKey(key: Int, modifiers: Int): ByteArray? {
    // Modifiers are ignored and any key other than the arrows, Home, End, Page Up/Down and Delete
    // gives null here, whereas xterm adds modifier parameters such as ESC [1;5A for Ctrl+Up and
    // also sends codes for function keys.
    val ss3 = if (applicationCursorKeys) "\u001bO" else "\u001b["
    val code = when (key) {
      38 -> ss3 + "A"
      40 -> ss3 + "B"
      39 -> ss3 + "C"
      37 -> ss3 + "D"
      36 -> ss3 + "H"
      35 -> ss3 + "F"
      33 -> "\u001b[5~"
      34 -> "\u001b[6~"
      127 -> "\u001b[3~"
      else -> return null
    }
    return code.toByteArray(Charsets.UTF_8)
  }

  private fun blankStyle() = TextStyle(background = styleState.current.background)
}
