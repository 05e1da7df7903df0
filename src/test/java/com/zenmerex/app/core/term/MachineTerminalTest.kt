/*
 * Drives MachineTerminal with a scripted rpc: ENSURE gives a terminal id, each READ hands out the
 * next queued output chunk, and INPUT forwards the typed data into a channel. The test waits for
 * the screen whose text ends in "end" and checks its rows, styles and cursor. It then sends two
 * keys and reads back their bytes.
 */
package com.zenmerex.app.core.term

import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test

/** The terminal page's shell: the computer's output becomes the styled rows the page draws, keys go back as bytes. */
class MachineTerminalTest {
    @Test
    fun outputBecomesStyledRowsAndKeysBecomeBytes() = runBlocking {
        val typed = Channel<String>(Channel.UNLIMITED)
        val output = ArrayDeque(listOf(
            "\u001b[1;31mError\u001b[0m: disk\r\n" +          // bold red, then reset
                "progress 10%\u001b[3D\u001b[K99%\r\n" +        // back 3, erase to the end, rewrite
                "\u001b[38;5;196;44mhot\u001b[m\u001b[4;6Hend",   // 256-colour on blue; to row 4 column 6
        ))
        val terminal = MachineTerminal(rpc = { action, params ->
            when (action) {
                MachineTerminal.ENSURE -> jsonOf("ok" to true, "terminalId" to "t1")
                // Once the one chunk is taken, READ returns an empty event list.
                MachineTerminal.READ -> jsonOf("ok" to true, "nextCursor" to 1,
                    "events" to listOfNotNull(output.removeFirstOrNull()?.let { mapOf("t" to "data", "data" to it) }))
                MachineTerminal.INPUT -> jsonOf("ok" to true).also { typed.send(params["data"].getStr()!!) }
                else -> jsonOf("ok" to true)
            }
        }, key = "shell", cols = 20, rows = 4)
        val running = launch(Dispatchers.Default) { terminal.run() }

        val screen = withTimeout(5_000) { terminal.screen.first { it?.screenText()?.endsWith("end") == true }!! }
        assertEquals("Error: disk\nprogress 99%\nhot\n     end", screen.screenText())
        assertEquals(TermRun("Error", fg = 0xFFE5534B.toInt(), bold = true), screen.lines[0][0])
        // Rows are padded to the 20 columns: "Error" takes 5 and ": disk" takes 6, leaving 9
        // spaces.
        assertEquals(TermRun(": disk" + " ".repeat(9)), screen.lines[0][1])
        assertEquals(TermRun("hot", fg = 0xFFFF0000.toInt(), bg = 0xFF539BF5.toInt()), screen.lines[2][0])
        // Row 4, column 6 is (3, 5) counted from zero; writing "end" moves x on by 3 to 8.
        assertEquals(3 to 8, screen.cursorY to screen.cursorX)

        terminal.key(TermKey.Up)
        terminal.key(TermKey.CtrlC)
        // Keys queued together may go out as one input batch.
        var sent = withTimeout(5_000) { typed.receive() }
        // If Up went out on its own, the next receive brings Ctrl-C; either way the joined string
        // is the same.
        if (sent == "\u001b[A") sent += withTimeout(5_000) { typed.receive() }
        assertEquals("\u001b[A\u0003", sent)
        running.cancel()
        terminal.close()
    }
}
