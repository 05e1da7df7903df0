package com.zenmerex.app.ui.chat

import com.zenmerex.app.ui.chat.ReplyPick.Candidate
import com.zenmerex.app.ui.chat.ReplyPick.Step
import org.junit.Assert.assertEquals
import org.junit.Test

/** Picking the message to reply to with Ctrl+↑/↓: up starts at the newest reply from the other side, down past the newest drops the quote. */
class ReplyPickTest {
    private val list = listOf(Candidate("mine-3", true), Candidate("agent-2", false), Candidate("agent-1", false))

    @Test
    fun upPicksOthersNewestThenOlderAndDownPastTheNewestClears() {
        assertEquals(Step.Pick("agent-2"), ReplyPick.step(list, null, up = true))
        assertEquals(Step.Pick("agent-1"), ReplyPick.step(list, "agent-2", up = true))
        assertEquals(Step.Keep, ReplyPick.step(list, "agent-1", up = true))
        assertEquals(Step.Clear, ReplyPick.step(list, "mine-3", up = false))
    }
}
