// Stand-in for JediTerm's JediEmulator (not served here): reads the data stream and turns text,
// control characters and ESC / CSI / OSC sequences into calls on the terminal (VT100 / xterm subset).
package com.jediterm.terminal.emulator

import com.jediterm.terminal.CursorShape
import com.jediterm.terminal.TerminalColor
import com.jediterm.terminal.TerminalDataStream
import com.jediterm.terminal.TextStyle
import com.jediterm.terminal.model.JediTerminal

/**
 * Reads the stream one character at a time and turns text, controls and ESC, CSI and OSC sequences
 * into calls on JediTerminal; any sequence it does not recognise is consumed and dropped without
 * effect.
 */
class JediEmulator(private val stream: TerminalDataStream, private val terminal: JediTerminal) {
  private var eof = false

  fun hasNext(): Boolean = !eof

  /** Handles one character, control character or escape sequence; the end of the stream ends it. */
  fun next() {
    try {
      val c = stream.getChar()
      when (c) {
        '\u001b' -> escape()
        '\u0007' -> terminal.beep()
        '\b' -> terminal.backspace()
        '\t' -> terminal.horizontalTab()
        '\n', '\u000b', '\u000c' -> terminal.newLine()
        '\r' -> terminal.carriageReturn()
        else -> if (c >= ' ' && c != '\u007f') {
          stream.pushChar(c)
          terminal.writeCharacters(stream.readNonControlCharacters(Int.MAX_VALUE))
        }
      }
    } catch (_: TerminalDataStream.EOF) {
      eof = true
    }
  }

  private fun escape() {
    when (val c = stream.getChar()) {
      '[' -> csi()
      ']' -> osc()
      '7' -> terminal.saveCursor()
      '8' -> terminal.restoreCursor()
      'D' -> terminal.newLine()
      'E' -> { terminal.carriageReturn(); terminal.newLine() }
      'M' -> terminal.reverseIndex()
      'c' -> { terminal.style = TextStyle(); terminal.eraseInDisplay(2); terminal.cursorPosition(1, 1) }
      '(', ')' -> stream.getChar() // character set designation: only ASCII here
      else -> if (c < ' ') stream.pushChar(c)
    }
  }

  private fun csi() {
    val params = StringBuilder()
    var c = stream.getChar()
    val prefix = c.takeIf { it == '?' || it == '>' }
    if (prefix != null) c = stream.getChar()
    while (c in '0'..'9' || c == ';' || c == ':' || c == ' ') { params.append(c); c = stream.getChar() }
    val args = params.trim().split(';', ':').map { it.toIntOrNull() ?: 0 }
    fun arg(i: Int, default: Int) = args.getOrNull(i)?.takeIf { it != 0 } ?: default
    // Only the prefixes ? and > and only space as an intermediate are read here, so other prefixes
    // or intermediates end the sequence early; secondary device attributes (CSI > c) and ANSI
    // modes set without ? (CSI h / l), which xterm answers or sets, are ignored.
    when (c) {
      'A' -> terminal.cursorUp(arg(0, 1))
      'B', 'e' -> terminal.cursorDown(arg(0, 1))
      'C', 'a' -> terminal.cursorForward(arg(0, 1))
      'D' -> terminal.cursorBackward(arg(0, 1))
      'E' -> { terminal.cursorDown(arg(0, 1)); terminal.carriageReturn() }
      'F' -> { terminal.cursorUp(arg(0, 1)); terminal.carriageReturn() }
      'G', '`' -> terminal.cursorPosition(arg(0, 1), terminal.cursorY)
      'd' -> terminal.cursorPosition(terminal.cursorX, arg(0, 1))
      'H', 'f' -> terminal.cursorPosition(arg(1, 1), arg(0, 1))
      'J' -> terminal.eraseInDisplay(args.getOrNull(0) ?: 0)
      'K' -> terminal.eraseInLine(args.getOrNull(0) ?: 0)
      'X' -> terminal.eraseCharacters(arg(0, 1))
      'P' -> terminal.shiftCharacters(arg(0, 1), delete = true)
      '@' -> terminal.shiftCharacters(arg(0, 1), delete = false)
      'L' -> terminal.insertOrDeleteLines(arg(0, 1), insert = true)
      'M' -> terminal.insertOrDeleteLines(arg(0, 1), insert = false)
      'S' -> terminal.scrollUp(arg(0, 1))
      'T' -> terminal.scrollDown(arg(0, 1))
      'r' -> terminal.setScrollingRegion(arg(0, 1), arg(1, Int.MAX_VALUE))
      's' -> terminal.saveCursor()
      'u' -> terminal.restoreCursor()
      'm' -> sgr(if (params.isEmpty()) listOf(0) else args)
      'n' -> if (arg(0, 0) == 6) terminal.cursorPositionReport()
      'c' -> if (prefix == null) terminal.deviceAttributes()
      'h', 'l' -> if (prefix == '?') args.forEach { terminal.setDecMode(it, c == 'h') }
      'q' -> if (params.endsWith(" ")) terminal.setCursorShape(CursorShape.entries.getOrNull(arg(0, 1) - 1))
    }
  }

  /** OSC 0 / 2: window title; ended by BEL or ESC \. */
  private fun osc() {
    val text = StringBuilder()
    while (true) {
      val c = stream.getChar()
      if (c == '\u0007') break
      // Whatever character follows ESC is taken as the terminator without checking that it is a
      // backslash.
      if (c == '\u001b') { stream.getChar(); break }
      text.append(c)
    }
    val kind = text.toString().substringBefore(';')
    if (kind == "0" || kind == "2") terminal.setWindowTitle(text.toString().substringAfter(';', ""))
  }

  private fun sgr(args: List<Int>) {
    var s = terminal.style
    var i = 0
    fun color(): TerminalColor? = when (args.getOrNull(i + 1)) {
      5 -> TerminalColor.index(args.getOrElse(i + 2) { 0 }).also { i += 2 }
      2 -> TerminalColor.rgb(args.getOrElse(i + 2) { 0 }, args.getOrElse(i + 3) { 0 }, args.getOrElse(i + 4) { 0 }).also { i += 4 }
      else -> null
    }
    while (i < args.size) {
      when (val a = args[i]) {
        0 -> s = TextStyle()
        1 -> s = s.with(TextStyle.Option.BOLD, true)
        2 -> s = s.with(TextStyle.Option.DIM, true)
        3 -> s = s.with(TextStyle.Option.ITALIC, true)
        4 -> s = s.with(TextStyle.Option.UNDERLINED, true)
        5 -> s = s.with(TextStyle.Option.BLINK, true)
        7 -> s = s.with(TextStyle.Option.INVERSE, true)
        8 -> s = s.with(TextStyle.Option.HIDDEN, true)
        22 -> s = s.with(TextStyle.Option.BOLD, false).with(TextStyle.Option.DIM, false)
        23 -> s = s.with(TextStyle.Option.ITALIC, false)
        24 -> s = s.with(TextStyle.Option.UNDERLINED, false)
        25 -> s = s.with(TextStyle.Option.BLINK, false)
        27 -> s = s.with(TextStyle.Option.INVERSE, false)
        28 -> s = s.with(TextStyle.Option.HIDDEN, false)
        in 30..37 -> s = s.copy(foreground = TerminalColor.index(a - 30))
        38 -> s = s.copy(foreground = color())
        39 -> s = s.copy(foreground = null)
        in 40..47 -> s = s.copy(background = TerminalColor.index(a - 40))
        48 -> s = s.copy(background = color())
        49 -> s = s.copy(background = null)
        in 90..97 -> s = s.copy(foreground = TerminalColor.index(a - 90 + 8))
        in 100..107 -> s = s.copy(background = TerminalColor.index(a - 100 + 8))
      }
      i++
    }
    terminal.style = s
  }
}
