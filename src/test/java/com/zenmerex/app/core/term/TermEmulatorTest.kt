package com.zenmerex.app.core.term

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The terminal page's emulator: host output in, the rows and styles the page draws out; keys in, bytes for the host out. */
class TermEmulatorTest {
    private val drawn = Semaphore(0)
    private val replies = LinkedBlockingQueue<String>()
    private var term = TermEmulator(20, 4, respond = { replies.put(it) }, changed = { drawn.release() })

    @After
    fun close() = term.close()

    /** Feeds one burst and waits until the emulator has drawn it. */
    private fun show(text: String): TermScreen {
        drawn.drainPermits()
        term.feed(text)
        assertTrue("burst drawn", drawn.tryAcquire(5, TimeUnit.SECONDS))
        return term.snapshot()
    }

    @Test
    fun colouredOutputWithCursorMovesAndErasesBecomesStyledRows() {
        val screen = show(
            "\u001b[1;31mError\u001b[0m: disk\r\n" +          // bold red, then reset
                "progress 10%\u001b[3D\u001b[K99%\r\n" +        // back 3, erase to end, rewrite
                "\u001b[38;5;196;44mhot\u001b[m\u001b[4;6Hend",   // 256-colour on blue; jump to row 4 col 6
        )
        assertEquals("Error: disk\nprogress 99%\nhot\n     end", screen.screenText())
        val first = screen.lines[0]
        assertEquals(TermRun("Error", fg = 0xFFE5534B.toInt(), bold = true), first[0])
        assertEquals(": disk", first[1].text.trimEnd())
        assertEquals(null, first[1].fg)
        assertEquals(TermRun("hot", fg = 0xFFFF0000.toInt(), bg = 0xFF539BF5.toInt()), screen.lines[2][0])
        assertEquals(3 to 8, screen.cursorY to screen.cursorX)
    }

    @Test
    fun keysBecomeTheBytesTheHostExpects() {
        assertEquals("\u001b[A", term.key(TermKey.Up))
        assertEquals("\u001b[3~", term.key(TermKey.Delete))
        assertEquals("\u0003", term.key(TermKey.CtrlC))
        show("\u001b[?1h\u001b[?2004h")                          // full-screen program: application cursor keys, bracketed paste
        assertEquals("\u001bOA", term.key(TermKey.Up))
        assertEquals("\u001bOH", term.key(TermKey.Home))
        assertEquals("\u001b[200~a\rb\u001b[201~", term.paste("a\nb"))
    }

    @Test
    fun cursorReportIsAnsweredOnlyWhileAnswering() {
        show("ab\u001b[6n")
        assertEquals("\u001b[1;3R", replies.poll(5, TimeUnit.SECONDS))
        drawn.drainPermits()
        term.feed("\u001b[6n", answer = false)
        assertTrue(drawn.tryAcquire(5, TimeUnit.SECONDS))
        assertEquals(null, replies.poll())
    }

    @Test
    fun linesScrolledOffTheTopGoToHistoryAndLongLinesWrap() {
        val screen = show("1\r\n2\r\n3\r\n4\r\n5\r\n" + "x".repeat(25))
        assertEquals(3, screen.historyLines)
        assertEquals(listOf("1", "2", "3"), (0 until 3).map { screen.text(it).trimEnd() })
        assertEquals("4\n5\n" + "x".repeat(20) + "\nxxxxx", screen.screenText())
    }

    @Test
    fun resizeKeepsTheCursorLineAndReportsTheNewSize() {
        show("a\r\nb\r\nc\r\nd")
        term.resize(10, 2)
        val screen = term.snapshot()
        assertEquals(10 to 2, screen.cols to screen.rows)
        assertEquals("c\nd", screen.screenText())
        assertEquals(1, screen.cursorY)
    }
}
