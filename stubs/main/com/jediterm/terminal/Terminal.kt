// Stand-in for JediTerm's terminal package (not served here): colours, cell styles, the data
// stream the emulator reads and the display and output callbacks that TermEmulator implements.
package com.jediterm.terminal

import com.jediterm.core.Color
import com.jediterm.terminal.emulator.mouse.MouseFormat
import com.jediterm.terminal.emulator.mouse.MouseMode
import com.jediterm.terminal.model.TerminalSelection
import java.io.IOException

/** A colour set by SGR: a palette index (0..255) or a 24-bit colour. */
data class TerminalColor private constructor(val colorIndex: Int, private val rgb: Color?) {
  val isIndexed: Boolean get() = rgb == null

  fun toColor(): Color = rgb ?: error("indexed colour $colorIndex has no RGB value here")

  companion object {
    fun index(index: Int) = TerminalColor(index, null)
    fun rgb(r: Int, g: Int, b: Int) = TerminalColor(-1, Color(r, g, b))
  }
}

/** The style of one cell: colours (null = default) and SGR options. */
data class TextStyle(
  val foreground: TerminalColor? = null,
  val background: TerminalColor? = null,
  private val options: Set<Option> = emptySet(),
) {
  enum class Option { BOLD, ITALIC, UNDERLINED, DIM, INVERSE, HIDDEN, BLINK }

  fun hasOption(option: Option): Boolean = option in options

  fun with(option: Option, on: Boolean): TextStyle = copy(options = if (on) options + option else options - option)
}

enum class CursorShape { BLINK_BLOCK, STEADY_BLOCK, BLINK_UNDERLINE, STEADY_UNDERLINE, BLINK_VERTICAL_BAR, STEADY_VERTICAL_BAR }

enum class RequestOrigin { User, Remote }

/** Characters the emulator parses; [EOF] ends the stream. */
interface TerminalDataStream {
  fun getChar(): Char

  fun pushChar(c: Char)

  /** Up to [maxChars] characters up to (not including) the next control character. */
  fun readNonControlCharacters(maxChars: Int): String

  class EOF : IOException("end of terminal data")
}

open class ArrayTerminalDataStream(
  protected var myBuf: CharArray,
  protected var myOffset: Int,
  protected var myLength: Int,
) : TerminalDataStream {
  override fun getChar(): Char {
    if (myLength == 0) throw TerminalDataStream.EOF()
    myLength--
    return myBuf[myOffset++]
  }

  /** Steps back over the character just read (it is still in the buffer). */
  override fun pushChar(c: Char) {
    myOffset--
    myLength++
    myBuf[myOffset] = c
  }

  override fun readNonControlCharacters(maxChars: Int): String {
    var n = 0
    while (n < myLength && n < maxChars && myBuf[myOffset + n].let { it >= ' ' && it != '\u007f' }) n++
    val s = String(myBuf, myOffset, n)
    myOffset += n
    myLength -= n
    return s
  }
}

/** What the emulator tells the view. */
interface TerminalDisplay {
  fun setCursorVisible(isCursorVisible: Boolean)
  fun setCursorShape(cursorShape: CursorShape?)
  fun beep()
  fun scrollArea(scrollRegionTop: Int, scrollRegionSize: Int, dy: Int)
  fun setCursor(x: Int, y: Int)
  fun setBracketedPasteMode(bracketedPasteModeEnabled: Boolean)
  fun setWindowTitle(name: String)
  fun getWindowTitle(): String
  fun setMouseFormat(mouseFormat: MouseFormat)
  fun terminalMouseModeSet(mouseMode: MouseMode)
  fun useAlternateScreenBuffer(useAlternateScreenBuffer: Boolean)
  fun getSelection(): TerminalSelection?
  fun ambiguousCharsAreDoubleWidth(): Boolean
}

/** Where the terminal's replies (reports, key codes) go. */
interface TerminalOutputStream {
  fun sendBytes(response: ByteArray, userInput: Boolean)
  fun sendString(string: String, userInput: Boolean)
}
