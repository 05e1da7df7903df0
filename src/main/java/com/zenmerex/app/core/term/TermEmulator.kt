package com.zenmerex.app.core.term

import com.jediterm.core.util.TermSize
import com.jediterm.terminal.ArrayTerminalDataStream
import com.jediterm.terminal.CursorShape
import com.jediterm.terminal.RequestOrigin
import com.jediterm.terminal.TerminalDataStream
import com.jediterm.terminal.TerminalDisplay
import com.jediterm.terminal.TerminalOutputStream
import com.jediterm.terminal.TextStyle
import com.jediterm.terminal.emulator.JediEmulator
import com.jediterm.terminal.emulator.mouse.MouseFormat
import com.jediterm.terminal.emulator.mouse.MouseMode
import com.jediterm.terminal.model.JediTerminal
import com.jediterm.terminal.model.StyleState
import com.jediterm.terminal.model.TerminalLine
import com.jediterm.terminal.model.TerminalSelection
import com.jediterm.terminal.model.TerminalTextBuffer
import java.util.concurrent.LinkedBlockingQueue

/**
 * The screen model the CLIs draw into — a thin seam over jediterm's VT100 emulation.
 * Feed it the host's PTY bytes; it handles every cursor move, color, clear and switch to
 * the alternate buffer, and exposes a [snapshot] the UI renders.
 *
 * Threading: [feed] runs on the caller (reader) thread; the emulator parses on its own
 * daemon thread, pulling text out of an internal queue. [snapshot] briefly locks the buffer.
 */
class TermEmulator(
    cols: Int,
    rows: Int,
    /** Called (off the UI thread) with any bytes that must be sent back to the host PTY —
     *  cursor-position reports, device-attribute replies, etc. */
    private val respond: (String) -> Unit,
    /** Called when a parsed burst of output has been drawn, and after a resize. Fires off
     *  the UI thread. */
    private val changed: () -> Unit = {},
    history: Int = HISTORY,
) : AutoCloseable {

    /** A chunk of output plus whether terminal replies generated while parsing it may be
     *  answered. */
    private class Chunk(val chars: CharArray, val answer: Boolean)

    private val queue = LinkedBlockingQueue<Chunk>()
    private var answering = true
    // Starts with length 0, so the first read goes straight to fill().
    private val stream = object : ArrayTerminalDataStream(CharArray(0), 0, 0) {
        private var fresh = false   // a queue-filled chunk not yet drawn

        private fun fill() {
            // Redraw only once the parser has drained every queued chunk, so a burst fed as many
            // chunks triggers one changed() call, not one per chunk. This runs on the emulator
            // thread just before it blocks for more input.
            if (fresh && queue.isEmpty()) {   // parser outran the feed: a burst is drawn
                fresh = false
                changed()
            }
            val chunk = queue.take()          // block this emulator thread for more
            // END is matched by identity. It signals end of stream to the emulator, and chunks
            // queued before it are still parsed first.
            if (chunk === END) throw TerminalDataStream.EOF()
            fresh = true
            // Set on the emulator thread, the same thread that runs the output stream, so replies
            // produced while parsing this chunk follow the flag of the chunk that produced them.
            answering = chunk.answer
            // These are ArrayTerminalDataStream's own buffer fields. Pointing them at the new
            // chunk makes the superclass reads continue from it.
            myBuf = chunk.chars
            myOffset = 0
            myLength = chunk.chars.size
        }

        // Refill from the queue before reading whenever the buffer is drained.
        override fun getChar(): Char { if (myLength == 0) fill(); return super.getChar() }
        override fun readNonControlCharacters(maxChars: Int): String {
            if (myLength == 0) fill(); return super.readNonControlCharacters(maxChars) }
    }

    // Written on the emulator thread and read from other threads, hence @Volatile.
    @Volatile var bracketedPaste = false
        private set
    @Volatile private var title: String? = null
    @Volatile private var cursorVisible = true

    private val display = object : TerminalDisplay {
        override fun setCursorVisible(v: Boolean) { cursorVisible = v }
        override fun setCursorShape(s: CursorShape?) {}
        override fun beep() {}
        override fun scrollArea(scrollRegionTop: Int, scrollRegionSize: Int, dy: Int) {}
        override fun setCursor(x: Int, y: Int) {}
        override fun setBracketedPasteMode(b: Boolean) { bracketedPaste = b }
        override fun setWindowTitle(name: String) { title = name.ifBlank { null } }
        override fun getWindowTitle(): String = title ?: ""
        override fun setMouseFormat(f: MouseFormat) {}
        override fun terminalMouseModeSet(m: MouseMode) {}
        override fun useAlternateScreenBuffer(use: Boolean) {}
        override fun getSelection(): TerminalSelection? = null
        override fun ambiguousCharsAreDoubleWidth() = false
    }

    private val style = StyleState()
    private val buffer = TerminalTextBuffer(cols, rows, style, history)
    private val terminal: JediTerminal = JediTerminal(display, buffer, style).also {
        it.setTerminalOutput(object : TerminalOutputStream {
            // Query replies are sent back to the host via [respond]. Only answer while
            // parsing a chunk that was fed with answering enabled.
            override fun sendBytes(response: ByteArray, userInput: Boolean) {
                if (answering) respond(String(response, Charsets.UTF_8))
            }
            override fun sendString(string: String, userInput: Boolean) {
                if (answering) respond(string)
            }
        })
    }

    // Current geometry of the text buffer.
    val cols: Int get() = buffer.width
    val rows: Int get() = buffer.height

    // Declared after stream, display and terminal because property initializers run in order and
    // the thread starts at once, so everything it touches must already exist.
    private val thread = Thread({
        try {
            val emulator = JediEmulator(stream, terminal)
            while (emulator.hasNext()) emulator.next()
        } catch (_: InterruptedException) {
            // shutting down while blocked on the stream
        }
    }, "terminal").apply { isDaemon = true; start() }

    /** Feed a chunk of output (e.g. decoded from PTY bytes). Terminal queries are answered
     *  unless [answer] is false. */
    fun feed(text: String, answer: Boolean = true) {
        // Empty text is skipped, so a queued chunk always has at least one char. END alone has
        // none.
        if (text.isNotEmpty()) queue.put(Chunk(text.toCharArray(), answer))
    }

    /** Match a resize of the Android surface to the host terminal. */
    fun resize(cols: Int, rows: Int) {
        // An unchanged size skips both the resize and the redraw callback.
        if (cols == buffer.width && rows == buffer.height) return
        terminal.resize(TermSize(cols, rows), RequestOrigin.User)
        changed()
    }

    /** The bytes a terminal sends the host for a key press, honoring application-cursor and
     *  other modes — so arrows, Home/End/PageUp etc. keep working in full-screen TUIs. */
    fun key(key: TermKey): String = when (key) {
        TermKey.Esc -> "\u001b"
        TermKey.Tab -> "\t"
        TermKey.Enter -> "\r"
        TermKey.Backspace -> "\u007f"
        TermKey.CtrlC -> "\u0003"
        TermKey.CtrlD -> "\u0004"
        TermKey.CtrlZ -> "\u001A"
        TermKey.Up -> code(38)         // VK_UP
        TermKey.Down -> code(40)       // VK_DOWN
        TermKey.Left -> code(37)       // VK_LEFT
        TermKey.Right -> code(39)      // VK_RIGHT
        TermKey.Home -> code(36)       // VK_HOME
        TermKey.End -> code(35)        // VK_END
        TermKey.PageUp -> code(33)     // VK_PAGE_UP
        TermKey.PageDown -> code(34)   // VK_PAGE_DOWN
        TermKey.Delete -> code(127)    // VK_DELETE
    }

    /** jediterm's byte sequence for a virtual key code, or "" when it has none. */
    private fun code(vk: Int): String =
        terminal.getCodeForKey(vk, 0)
            ?.toString(Charsets.UTF_8).orEmpty()

    /** Prepare pasted text for the PTY: CRLF and LF both become CR, wrapped in the
     *  bracketed-paste markers when the program enabled that mode. */
    fun paste(text: String): String {
        // CRLF must be replaced before LF, or it would become two CRs. For example, "a\r\nb\nc"
        // becomes "a\rb\rc".
        val bytes = text.replace("\r\n", "\r").replace('\n', '\r')
        return if (bracketedPaste) "\u001B[200~${bytes.replace("\u001B", "")}\u001B[201~" else bytes
    }

    /** Build a renderable snapshot: scrollback history (oldest→newest) followed by the live
     *  screen, each row as colored [TermRun]s. At most [maxHistory] scrollback rows are
     *  returned. */
    fun snapshot(maxHistory: Int = SNAPSHOT_HISTORY): TermScreen {
        // Held for the whole copy, so the emulator thread cannot change the buffer between rows.
        buffer.lock()
        try {
            val history = minOf(buffer.historyLinesCount, maxHistory)
            val rows = ArrayList<List<TermRun>>(buffer.height + history)
            // Negative indices address scrollback. For example, history 3 reads lines -3, -2 and
            // -1, oldest to newest.
            for (i in -history until 0) rows.add(runs(buffer.getLine(i)))
            for (y in 0 until buffer.height) rows.add(runs(buffer.getLine(y)))
            // jediterm's cursor is 1-based, and the snapshot uses 0-based columns and rows.
            return TermScreen(rows, history, buffer.width, buffer.height,
                terminal.cursorX - 1, terminal.cursorY - 1,
                cursorVisible, title)
        } finally {
            buffer.unlock()
        }
    }

    /** Walk one line into style runs, merging adjacent cells with the same style. Blank cells
     *  (NUL) become spaces so column positions are preserved. */
    private fun runs(line: TerminalLine): List<TermRun> {
        val out = ArrayList<TermRun>()
        for (entry in line.entries) {
            val text = entry.text.toString().replace("\uE000", "").replace('\u0000', ' ')
            if (text.isEmpty()) continue
            val s = entry.style
            val inverse = s.hasOption(TextStyle.Option.INVERSE)
            val explicitFg = TermColors.argb(s.foreground)
            val explicitBg = TermColors.argb(s.background)
            var fg: Int? = explicitFg
            var bg: Int? = explicitBg
            // For example, an explicit red foreground with no background becomes a 0xFF1E1E1E
            // foreground on a red background.
            if (inverse) {        // swap, defaulting unset sides to the palette's defaults
                val t = bg; bg = fg; fg = t
                if (fg == null) fg = 0xFF1E1E1E.toInt()
                if (bg == null) bg = 0xFFE6E6E6.toInt()
            }
            // Hidden text is drawn in its background colour, or the dark default when no
            // background is set.
            if (s.hasOption(TextStyle.Option.HIDDEN)) fg = bg ?: 0xFF1E1E1E.toInt()
            out.add(
                TermRun(
                    text, fg, bg,
                    bold = s.hasOption(TextStyle.Option.BOLD),
                    italic = s.hasOption(TextStyle.Option.ITALIC),
                    underline = s.hasOption(TextStyle.Option.UNDERLINED),
                    dim = s.hasOption(TextStyle.Option.DIM),
                )
            )
        }
        // Merge adjacent runs that share style so the renderer has fewer spans.
        val merged = ArrayList<TermRun>()
        for (r in out) {
            val prev = merged.lastOrNull()
            // Data-class equality with the text replaced compares only the style fields.
            if (prev != null && prev.copy(text = r.text) == r) merged[merged.size - 1] =
                prev.copy(text = prev.text + r.text)
            else merged.add(r)
        }
        return merged
    }

    override fun close() {
        // The thread stops only once the parser reaches END, after every chunk fed before it.
        queue.put(END)
    }

    companion object {
        const val HISTORY = 2_000

        /** Default number of scrollback lines packed by [snapshot]. */
        const val SNAPSHOT_HISTORY = 1_000

        private val END = Chunk(CharArray(0), false)
    }
}
