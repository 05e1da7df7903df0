/*
 * Drives a 20×4 TermEmulator whose respond callback queues replies and whose changed callback
 * releases a semaphore. show() feeds a burst and returns the snapshot only after a draw, so each
 * assertion reads a finished screen. The tests cover key and paste encodings before and after
 * modes, cursor reports, scrollback with wrapping, and resizing.
 */
package com.zenmerex.app.core.term

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the terminal page's emulator: modes, replies, scrollback, wrapping, resizing. */
class TermEmulatorTest {
    private val drawn = Semaphore(0)
    private val replies = LinkedBlockingQueue<String>()
    private var term = TermEmulator(20, 4, respond = { replies.put(it) }, changed = { drawn.release() })

    @After
    fun close() = term.close()

    /** Feeds one burst and waits until the emulator has drawn it. */
    private fun show(text: String): TermScreen {
        // Drops permits left by earlier draws, so the wait below is for this burst.
        drawn.drainPermits()
        term.feed(text)
        assertTrue("burst drawn", drawn.tryAcquire(5, TimeUnit.SECONDS))
        return term.snapshot()
    }

    @Test
    fun fullScreenProgramsGetApplicationKeysAndBracketedPaste() {
        assertEquals("\u001b[3~", term.key(TermKey.Delete))
        assertEquals("a\rb", term.paste("a\nb"))
        show("\u001b[?1h\u001b[?2004h")                          // full-screen program: application cursor keys, bracketed paste
        assertEquals("\u001bOA", term.key(TermKey.Up))
        assertEquals("\u001bOH", term.key(TermKey.Home))
        assertEquals("\u001b[200~a\rb\u001b[201~", term.paste("a\nb"))
    }

    @Test
    fun cursorReportIsAnsweredOnlyWhileAnswering() {
        show("ab\u001b[6n")
        // After "ab" the cursor is on row 1, column 3.
        assertEquals("\u001b[1;3R", replies.poll(5, TimeUnit.SECONDS))
        drawn.drainPermits()
        term.feed("\u001b[6n", answer = false)
        assertTrue(drawn.tryAcquire(5, TimeUnit.SECONDS))
        // The draw was seen, so the burst is processed; an empty queue means no reply was sent.
        assertEquals(null, replies.poll())
    }

    @Test
    fun linesScrolledOffTheTopGoToHistoryAndLongLinesWrap() {
        // Five lines plus 25 x's, wrapped into 20 and 5, make seven rows on a four-row screen, so
        // three scroll off.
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
